package com.alibaba.apm.common.stat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host agent's statistics server (the host is not in this repo): keeps running
 * totals per key and keys, and writes each updated total as one line on stdout.
 */
public class StatServer {

    private static final Map<List<String>, long[]> totals = new HashMap<List<String>, long[]>();

    public static synchronized void countAndSum(String key, String[] keys, long count, long sum) {
        List<String> id = Arrays.asList(key, Arrays.toString(keys));
        long[] total = totals.get(id);
        if (total == null) {
            total = new long[2];
            totals.put(id, total);
        }
        total[0] += count;
        total[1] += sum;
        System.out.println(key + " " + Arrays.toString(keys) + " count=" + total[0] + " sum=" + total[1]);
    }
}
