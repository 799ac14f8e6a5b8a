/*
 * Keeps a lock-free count of free sampling slots, which watchers take before starting a worker and
 * give back when it ends.
 */
package com.alibaba.apm.jstackplus.watcher;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * @Description: 抽象watcher资源管理器
 */
public abstract class AbstractResourceManager {
    /**
     * jstack dump线程池可用连接数
     */
    private AtomicInteger availResourceCount;

    public AbstractResourceManager(int resourceSize) {
        availResourceCount = new AtomicInteger(resourceSize);
    }

    /**
     * 获取可用jstack线程
     */
    boolean requestResource() {
        // Decrement first and undo on failure. With one slot, the first call goes from 1 to 0 and
        // succeeds; a second call goes from 0 to -1, is restored to 0 and fails.
        if (availResourceCount.decrementAndGet() >= 0) {
            return true;
        }
        availResourceCount.incrementAndGet();
        return false;
    }

    /**
     * 释放jstack线程
     */
    void releaseResource() {
        availResourceCount.incrementAndGet();
    }

    /**
     * 获取可用资源
     */
    public int getAvailResourceCount() {
        return availResourceCount.get();
    }
}
