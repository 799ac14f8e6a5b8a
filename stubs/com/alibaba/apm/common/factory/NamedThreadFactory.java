package com.alibaba.apm.common.factory;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the host agent's thread factory (the host is not in this repo): threads named
 * prefix + 1, 2, ...
 */
public class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger number = new AtomicInteger(0);
    private final String prefix;
    private final boolean daemon;

    public NamedThreadFactory(String prefix, boolean daemon) {
        this.prefix = prefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, prefix + number.incrementAndGet());
        thread.setDaemon(daemon);
        return thread;
    }
}
