/*
 * Singleton interaction watcher for slow requests, allowing up to five concurrent stack-sampling
 * workers backed by five pool threads.
 */
package com.alibaba.apm.jstackplus.watcher;

public class SlowInteractionSnapshotWatcher extends AbstractInteractionSnapshotWatcher {
    /**
     * 单例
     */
    private static final SlowInteractionSnapshotWatcher INSTANCE = new SlowInteractionSnapshotWatcher();

    public static SlowInteractionSnapshotWatcher getInstance() {
        return INSTANCE;
    }

    private SlowInteractionSnapshotWatcher() {
        // 使用慢交互时，最多同时启动5条线程去抓jstack
        super(5);
    }
}
