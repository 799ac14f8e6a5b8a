/*
 * Pairs the slot counter inherited from AbstractResourceManager with a thread pool of the same
 * size, so each slot granted by requestResource has a thread to run on. shutdown interrupts
 * running samplers through shutdownNow.
 */
package com.alibaba.apm.jstackplus.watcher;

import com.alibaba.apm.common.factory.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @Description: Watcher抽象类
 */
public abstract class AbstractJStackPlusWatcher extends AbstractResourceManager {
    protected ExecutorService executor;

    public AbstractJStackPlusWatcher(int resourceSize, String prefix) {
        super(resourceSize);
        // Core and maximum sizes are equal, so the pool never grows past resourceSize; extra tasks
        // wait in the unbounded queue.
        executor = new ThreadPoolExecutor(
                resourceSize,
                resourceSize,
                0,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory(prefix, true));
    }

    public void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
