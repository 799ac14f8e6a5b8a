/*
 * Every minute, takes a thread snapshot through JStackPlusThreadSnapshotHandler, always moving the
 * CPU baseline forward, and reports each group's thread count and CPU time keyed by host address,
 * name group, state and serialized stack. Stacks are requested once per configured cycle of runs,
 * or on any run where the live thread count exceeds the anomaly threshold.
 */
package com.alibaba.apm.jstackplus.core;

import com.alibaba.apm.common.schedule.ScheduleTask;
import com.alibaba.apm.common.stat.StatServer;
import com.alibaba.apm.common.utils.EagleEyeCoreUtil;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.ThreadSnapshot;

import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * JStack Plus 获取ThreadInfo信息
 */
public class ScheduleJStackPlusThreadStatistic implements ScheduleTask {
    private static final ScheduleJStackPlusThreadStatistic INSTANCE = new ScheduleJStackPlusThreadStatistic();

    private ScheduleJStackPlusThreadStatistic() {
    }

    public static ScheduleJStackPlusThreadStatistic getInstance() {
        return INSTANCE;
    }

    private static ThreadMXBean threadMXBean = EagleEyeCoreUtil.getThreadMXBean();

    /**
     * Starting at the cycle length makes the first run's increment exceed it, so stacks are
     * fetched on the first run.
     */
    private static int count = JStackPlusConfig.getRecordGlobalStackCycle();

    @Override
    public void run() throws Exception {
        boolean fetchStack = false;
        // With a cycle of 5, stacks are fetched on runs 1, 6, 11 and so on; an anomaly run also
        // resets the count to 1, which restarts the cycle.
        if (++count > JStackPlusConfig.getRecordGlobalStackCycle() || threadMXBean.getThreadCount() > JStackPlusConfig
                .getAnomalyThreadCount()) {
            fetchStack = true;
            count = 1;
        }

        // Passing true moves the baseline forward, so each minute's CPU time covers only the
        // interval since the previous run.
        List<ThreadSnapshot> snapshotList = JStackPlusThreadSnapshotHandler.getInstance().fetchThreadSnapshotList
                (true, fetchStack);

        outputStat(snapshotList);
    }

    private void outputStat(List<ThreadSnapshot> snapshotList) {
        if (snapshotList == null) {
            // When the handler returns null, after a failure or with no MXBean, nothing is
            // reported for this minute.
            return;
        }

        String localIp = EagleEyeCoreUtil.getLocalAddress();

        for (ThreadSnapshot s : snapshotList) {
            String[] keys = new String[]{localIp, s.getThreadNameGroup(), s.getThreadState(), s.getStackTrace()};
            StatServer.countAndSum("stat-thread-stat", keys, s.getCount(), s.getCpuTime());
        }
    }

    @Override
    public long getIntervalWithMills() {
        return TimeUnit.MINUTES.toMillis(1);
    }

}
