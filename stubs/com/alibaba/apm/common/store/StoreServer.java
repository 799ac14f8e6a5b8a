package com.alibaba.apm.common.store;

/**
 * Stand-in for the host agent's record store (the host is not in this repo): one line a record
 * on stdout.
 */
public class StoreServer {

    public static void store(String key, String record) {
        System.out.println(key + " " + record);
    }
}
