package com.alibaba.apm.jstackplus.watcher;

/**
 * 非常慢交互线程监测任务管理
 */
public class VerySlowInteractionWatcher extends AbstractInteractionWatcher {
    private static final VerySlowInteractionWatcher INSTANCE = new VerySlowInteractionWatcher();

    private VerySlowInteractionWatcher() {
        // A single slot, so only one very slow interaction is watched at a time.
        super(1, "EagleEye-Very-Slow-Interaction-Watcher-");
    }

    public static VerySlowInteractionWatcher getInstance() {
        return INSTANCE;
    }

}
