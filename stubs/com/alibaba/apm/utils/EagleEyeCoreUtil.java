package com.alibaba.apm.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;

/**
 * Stand-in for the host agent's runtime helpers (the host is not in this repo).
 */
public class EagleEyeCoreUtil {

    private static final String LOCAL_ADDRESS = resolveLocalAddress();

    public static ThreadMXBean getThreadMXBean() {
        return ManagementFactory.getThreadMXBean();
    }

    /**
     * This host's address, 127.0.0.1 when it can't be resolved.
     */
    public static String getLocalAddress() {
        return LOCAL_ADDRESS;
    }

    public static String getCurrrentPid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        return name.substring(0, name.indexOf('@'));
    }

    private static String resolveLocalAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }
}
