/*
 * A scheduled task that runs every 50 ms while both profiler switches are on. It scans the
 * recorder slots filled by JStackPlusInterceptor and asks a watcher to snapshot threads whose
 * current request has run long. Slots whose recorder start time is over 24 hours old are emptied,
 * and the shared used count is decremented. For an unwatched recorder that has a trace id, age
 * decides the outcome: past 20 seconds the trace id is cleared, and inside the very-slow or slow
 * window the matching watcher is asked.
 */
package com.alibaba.apm.jstackplus.core;

import com.alibaba.apm.common.schedule.ScheduleTask;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.jstackplus.watcher.SlowInteractionSnapshotWatcher;
import com.alibaba.apm.jstackplus.watcher.VerySlowInteractionSnapshotWatcher;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ScheduleJStackPlusSlowInteractionFinder implements ScheduleTask {
    private static final ScheduleJStackPlusSlowInteractionFinder INSTANCE = new
            ScheduleJStackPlusSlowInteractionFinder();

    private ScheduleJStackPlusSlowInteractionFinder() {
    }

    public static ScheduleJStackPlusSlowInteractionFinder getInstance() {
        return INSTANCE;
    }

    /**
     * 24 hours in milliseconds, which still fits in an int.
     */
    private static final int DELETE_TIME = 24 * 60 * 60 * 1000;
    private static final int EXPIRED_TIME = 20000;
    private static final int SLOW_INTERACTION_FIND_INTERVAL = 50;
    private static final int VERY_SLOW_TIME = 5000;

    @Override
    public void run() throws Exception {
        if (JStackPlusConfig.isEnableThreadProfiler() && JStackPlusConfig.isEnableGlobalThreadProfiler()) {
            findSlowInteraction();
        }
    }

    private void findSlowInteraction() {
        long curTime = System.currentTimeMillis();
        JStackPlusInterceptor interceptor = JStackPlusInterceptor.getInstance();
        AtomicReferenceArray<JStackPlusRecorder> recorderArray = interceptor.getRecorderArray();
        for (int i = 0; i < JStackPlusConstant.MAX_RECORD_SIZE; i++) {
            JStackPlusRecorder recorder = recorderArray.get(i);
            if (recorder != null) {
                long startTime = recorder.getStartTime();

                // 如果当前时间已经超过了方法创建24小时，认为该recorder是无效的，置为null
                if (curTime > startTime + DELETE_TIME) {
                    recorder.setTraceId(null);
                    recorderArray.set(i, null);
                    interceptor.getUsedRecordSize().decrementAndGet();
                } else if (recorder.getTraceId() != null && !recorder.isWatch().get()) {
                    // max 20 second; 方法耗时超过20秒，直接把trace id设为null
                    if (curTime > startTime + EXPIRED_TIME) {
                        // Clearing the trace id keeps this recorder out of the checks above until
                        // its trace id is set again.
                        recorder.setTraceId(null);
                    } else if (isVerySlowInteraction(curTime, startTime)) {
                        // 方法超时超过5秒，认为该方法是"very"slow，获取该方法的调用链路栈帧
                        VerySlowInteractionSnapshotWatcher.getInstance().requestWatch(recorder, JStackPlusConstant.SLOW_INTERACTION_TYPE_INDEX);
                    } else if (isSlowInteraction(curTime, startTime)) {
                        // 方法超时了，获取到该方法的调用链路栈帧，快照一个运行情况
                        SlowInteractionSnapshotWatcher.getInstance().requestWatch(recorder, JStackPlusConstant.SLOW_INTERACTION_TYPE_INDEX);
                    }
                }
            }
        }
    }

    private boolean isVerySlowInteraction(long curTime, long startTime) {
        // The window runs from 5000 to 6000 ms after start; with start 1000 it matches scans from
        // 6000 through 7000. This check runs before the slow one, so it wins where the two windows
        // overlap.
        return curTime >= startTime + VERY_SLOW_TIME && curTime <= startTime + VERY_SLOW_TIME * 1.2;
    }

    private boolean isSlowInteraction(long curTime, long startTime) {
        long triggerTime = startTime + JStackPlusConfig.getSlowInteractionRt();
        // The window ends at 1.2 times the configured threshold, but no earlier than 100 ms after
        // start. With start 0 and threshold 1000 the window is 1000 to 1200; with threshold 50 it
        // is 50 to 100 rather than 50 to 60.
        double expireTime = Math.max(startTime + JStackPlusConfig.getSlowInteractionRt() * 1.2, startTime + 100);
        return curTime >= triggerTime && curTime <= expireTime;
    }

    @Override
    public long getIntervalWithMills() {
        // Converting milliseconds to milliseconds leaves the value as is, so the interval is 50
        // ms.
        return TimeUnit.MILLISECONDS.toMillis(SLOW_INTERACTION_FIND_INTERVAL);
    }
}
