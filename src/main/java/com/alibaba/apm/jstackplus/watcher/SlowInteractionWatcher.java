/*
 * Singleton watcher for slow interactions. All watch logic comes from AbstractInteractionWatcher;
 * only the executor size SLOW_INTERACTION_EXECUTOR_SIZE and the thread name prefix differ.
 */
package com.alibaba.apm.jstackplus.watcher;

import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;

/**
 * 慢交互监测切面，内部具体统计逻辑由worker负责
 */
public class SlowInteractionWatcher extends AbstractInteractionWatcher {

    private static final SlowInteractionWatcher INSTANCE = new SlowInteractionWatcher();

    private SlowInteractionWatcher() {
        super(JStackPlusConstant.SLOW_INTERACTION_EXECUTOR_SIZE,
                JStackPlusConstant.SLOW_INTERACTION_WATCHER_PREFIX);
    }

    public static SlowInteractionWatcher getInstance() {
        return INSTANCE;
    }

}
