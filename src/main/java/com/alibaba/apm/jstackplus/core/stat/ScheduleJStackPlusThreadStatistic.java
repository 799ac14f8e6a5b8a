/*
 * Every minute, if JVM thread statistics are enabled, takes a grouped thread sample and reports
 * each group's thread count and CPU time to the stat server. Stacks are included only once per
 * configured cycle of runs, or on any run where the live thread count exceeds the anomaly
 * threshold.
 */
package com.alibaba.apm.jstackplus.core.stat;

import com.alibaba.apm.common.schedule.ScheduleTask;
import com.alibaba.apm.common.stat.StatServer;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.JStackPlusGlobalSnapshot;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.utils.EagleEyeCoreUtil;

import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 按线程名分组和线程状态统计线程并定期上报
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
     * The counter starts at the cycle length, so the very first run already exceeds it and fetches
     * stacks.
     */
    private static int count = JStackPlusConfig.getRecordGlobalStackCycle();

    @Override
    public void run() throws Exception {
        if (!JStackPlusConfig.isEnableJvmThreadStatistic()) {
            return ;
        }
        boolean fetchStack = false;
        // Example with a cycle of 5: run 1 makes count 6, fetches stacks and sets count to 1; runs
        // 2 to 5 reach 2 to 5 without stacks; run 6 reaches 6 and fetches again. A thread-count
        // spike fetches at once and restarts the cycle.
        if (++count > JStackPlusConfig.getRecordGlobalStackCycle() ||
                threadMXBean.getThreadCount() > JStackPlusConfig.getAnomalyThreadCount()) {
            fetchStack = true;
            count = 1;
        }
        List<JStackPlusGlobalSnapshot> snapshotList = JStackPlusGlobalSnapshotHandler.getInstance()
                .fetchGlobalSnapshotList(fetchStack);
        outputStat(snapshotList);
    }


    private void outputStat(List<JStackPlusGlobalSnapshot> snapshotList) {
        // A null list, from a missing MXBean or a failed fetch, means nothing is reported this
        // minute.
        if (snapshotList == null) {
            return ;
        }

        String localIp = EagleEyeCoreUtil.getLocalAddress() ;
        for (JStackPlusGlobalSnapshot s : snapshotList) {
            // Each distinct combination of address, name group, state and stack string forms its
            // own stat entry.
            String[] keys={localIp, s.getThreadNameGroup(), s.getThreadState(), s.getStackTrace()};
            // The count is the number of threads in the group, and the sum is their CPU
            // nanoseconds since the previous sample.
            StatServer.countAndSum(JStackPlusConstant.JSTACK_PLUS_THREAD_STAT_KEY, keys , s.getCount(), s.getCpuTime());

        }

    }

    @Override
    public long getIntervalWithMills() {
        return TimeUnit.MINUTES.toMillis(1L);
    }
}
