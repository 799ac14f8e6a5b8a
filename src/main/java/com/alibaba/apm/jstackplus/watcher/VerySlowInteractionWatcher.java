/*
 * Singleton watcher for very slow interactions that inherits all watch logic and uses
 * COMMON_EXECUTOR_SIZE with its own thread name prefix.
 */
package com.alibaba.apm.jstackplus.watcher;

import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;

/**
 * 非常慢交互线程监测任务管理
 */
public class VerySlowInteractionWatcher extends AbstractInteractionWatcher {
    private static final VerySlowInteractionWatcher INSTANCE = new VerySlowInteractionWatcher();

    private VerySlowInteractionWatcher() {
        super(JStackPlusConstant.COMMON_EXECUTOR_SIZE, JStackPlusConstant.VERY_SLOW_INTERACTION_WATCHER_PREFIX);
    }

    public static VerySlowInteractionWatcher getInstance() {
        return INSTANCE;
    }

}
