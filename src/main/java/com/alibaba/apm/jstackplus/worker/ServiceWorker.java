/*
 * Runs the same per-thread sampling as InteractionWorker but builds a JStackPlusStack tree instead
 * of rootStat. At the end it merges that tree into ScheduleJStackPlusServiceListener rather than
 * storing a snapshot. Release still goes through InteractionWorker, which calls the watcher's
 * stopWatch.
 */
package com.alibaba.apm.jstackplus.worker;

import com.alibaba.apm.jstackplus.core.service.ScheduleJStackPlusServiceListener;
import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import com.alibaba.apm.jstackplus.model.JStackPlusStack;
import com.alibaba.apm.jstackplus.utils.JStackPlusUtils;
import com.alibaba.apm.jstackplus.watcher.AbstractInteractionWatcher;

import java.lang.management.ThreadInfo;
import java.util.concurrent.ExecutorService;

/**
 * 基于服务线程快照集合数据分析统计线程
 *
 */
public class ServiceWorker extends InteractionWorker {

    private JStackPlusStack rootStack;

    public ServiceWorker(ExecutorService executor, JStackPlusRecorder recorder, int type,
                         AbstractInteractionWatcher watcher) {
        super(executor, recorder, type, watcher);
    }

    @Override
    public void processSingleThreadInfo(ThreadInfo threadInfo) {
        if (rootStack == null) {
            // Created on the first sample with the sampling interval. Its total before each sample
            // is passed to every frame node touched, as in the parent.
            rootStack = new JStackPlusStack("[$InteractionRoot]", intervalMillis, 1);
        }
        long createTime = rootStack.getTotalTime();
        rootStack.increaseTime();
        JStackPlusStack parent = rootStack;
        /*
         * 反转树结构
         */
        StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        for (int i = stackTrace.length - 1; i >= 0; i--) {
            parent = JStackPlusUtils.processStackTraceElement(parent, stackTrace[i], createTime, intervalMillis);
        }
    }

    /**
     * 单个线程统计结束后，将本次采样得到的rootStack合并到计划统计任务中
     */
    @Override
    public void processResult() {
        // Replaces the parent's store step, so no InteractionSnapshot is written for service
        // watches.
        ScheduleJStackPlusServiceListener.getInstance().mergeStack(rootStack);
    }

}
