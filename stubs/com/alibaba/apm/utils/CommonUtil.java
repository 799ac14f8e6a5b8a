package com.alibaba.apm.utils;

/**
 * Stand-in for the host agent's string helpers (the host is not in this repo).
 */
public class CommonUtil {

    public static int parseIntQuietly(String str, int defaultValue) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean equalsTrue(String str) {
        return "true".equalsIgnoreCase(str);
    }

    /**
     * The thread name without its trailing digits: http-exec-12 gives http-exec-.
     */
    public static String convert2ThreadNameGroup(String threadName) {
        if (threadName == null) {
            return null;
        }
        int end = threadName.length();
        while (end > 0 && Character.isDigit(threadName.charAt(end - 1))) {
            end--;
        }
        return threadName.substring(0, end);
    }
}
