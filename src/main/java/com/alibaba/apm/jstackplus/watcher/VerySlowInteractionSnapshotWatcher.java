/*
 * Singleton interaction watcher for very slow requests, limited to one stack-sampling worker and
 * one pool thread at a time.
 */
package com.alibaba.apm.jstackplus.watcher;

public class VerySlowInteractionSnapshotWatcher extends AbstractInteractionSnapshotWatcher {
    /**
     * 单例
     */
    private static final VerySlowInteractionSnapshotWatcher INSTANCE = new VerySlowInteractionSnapshotWatcher();

    public static VerySlowInteractionSnapshotWatcher getInstance() {
        return INSTANCE;
    }

    private VerySlowInteractionSnapshotWatcher() {
        // 使用非常慢交互时，同时最多启动1条线程去抓jstack
        super(1);
    }
}
