package com.alibaba.apm.common.log;

/**
 * Stand-in for the host agent's logger (the host is not in this repo): one line on stderr a call.
 */
public class TraceLogger {

    public static void info(String msg) {
        System.err.println("[INFO] " + msg);
    }

    public static void warn(String msg) {
        System.err.println("[WARN] " + msg);
    }

    public static void warn(String msg, Throwable t) {
        warn(msg);
        t.printStackTrace();
    }
}
