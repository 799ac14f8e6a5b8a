/*
 * Runs every 50 ms over the shared recorder array to pick out requests that have run long enough
 * to be sampled. For each claimed slot it frees recorders more than a day old, skips idle ones and
 * ones already being watched, and clears the trace id of requests older than 20 s. Otherwise, a
 * request whose age falls inside the very-slow or slow window is handed to the matching watcher.
 * Each window runs from its threshold to 1.2 times that threshold, so a request is not passed on
 * once it is past its window.
 */
package com.alibaba.apm.jstackplus.core.interaction;

import com.alibaba.apm.common.schedule.ScheduleTask;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.jstackplus.watcher.SlowInteractionWatcher;
import com.alibaba.apm.jstackplus.watcher.VerySlowInteractionWatcher;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ScheduleJStackPlusSlowInteractionFinder implements ScheduleTask {

    private static final ScheduleJStackPlusSlowInteractionFinder INSTANCE = new ScheduleJStackPlusSlowInteractionFinder();
    private ScheduleJStackPlusSlowInteractionFinder() {

    }
    public static ScheduleJStackPlusSlowInteractionFinder getInstance() {
        return INSTANCE;
    }

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which still fits in an int. The interceptor
     * uses the same value to drop its thread-local recorder.
     */
    static final int DELETE_TIME = 1000 * 60 * 60 * 24;
    private static final int EXPIRED_TIME = 20000; // after 20s, reset the recorder
    private static final int SLOW_INTERACTION_FIND_INTERVAL = 50;
    /**
     * Gives a very-slow window of 5000 to 6000 ms after start.
     */
    private static final int VERY_SLOW_TIME = 5000;

    @Override
    public void run() throws Exception {
        if(! JStackPlusConfig.isEnableThreadProfiler()  || ! JStackPlusConfig.isEnableGlobalThreadProfiler() ){
            return ;
        }
        findSlowInteraction();
    }

    private void findSlowInteraction() {
        long curTime = System.currentTimeMillis();
        JStackPlusInteractionInterceptor interceptor = JStackPlusInteractionInterceptor.getInstance();
        AtomicReferenceArray<JStackPlusRecorder> recorderArray = interceptor.getRecorderArray();
        for (int i = 0; i < JStackPlusConstant.MAX_RECORD_SIZE; i++) {
            JStackPlusRecorder recorder = recorderArray.get(i);
            if (recorder == null) continue;
            // The branch order matters. The day-old check comes first, so even idle or watched
            // recorders are eventually freed, and all branches judge the same start time read
            // here.
            long startTime = recorder.getStartTime();

            // A recorder whose start time is over a day old frees its slot, and the used count is
            // decremented to match; its thread claims a new slot on its next request.
            if (curTime > startTime + DELETE_TIME) {
                recorder.setTraceId(null);
                recorderArray.set(i, null);
                interceptor.getUsedRecordSize().decrementAndGet();
            } else if (recorder.getTraceId() == null) {
                // empty position
            } else if (recorder.isWatch().get()) {
                // consume by other
            } else if (curTime > startTime + EXPIRED_TIME) {

                // Later scans then see a null trace id and skip the recorder as idle.
                recorder.setTraceId(null); // expired
            } else if (isVerySlowInteraction(curTime, startTime)) {
                // This is checked before the slow window, so a request inside both windows goes
                // only to the very-slow watcher. Both watchers receive the same type index.
                VerySlowInteractionWatcher.getInstance().requestWatch(recorder, JStackPlusConstant.SLOW_INTERACTION_TYPE_INDEX);
            } else if (isSlowInteraction(curTime, startTime)) {
                SlowInteractionWatcher.getInstance().requestWatch(recorder, JStackPlusConstant.SLOW_INTERACTION_TYPE_INDEX);
            }
        }
    }

    private boolean isVerySlowInteraction(long curTime, long startTime){
        // Example: start 1000 matches curTime 6000 through 7000. VERY_SLOW_TIME * 1.2 is a double,
        // so the upper bound is compared in floating point.
        return curTime >= startTime + VERY_SLOW_TIME && curTime <= startTime + VERY_SLOW_TIME * 1.2;
    }

    private boolean isSlowInteraction(long curTime, long startTime){
        long triggerTime = startTime + JStackPlusConfig.getSlowInteractionRt();
        // The window ends at least 100 ms after start. With a configured rt of 50, the trigger is
        // start+50 and the end is max(start+60, start+100) = start+100. With rt 1000, the window
        // is start+1000 to start+1200.
        double expireTime = Math.max(startTime + JStackPlusConfig.getSlowInteractionRt() * 1.2, startTime + 100);
        return curTime >= triggerTime && curTime <= expireTime;
    }

    @Override
    public long getIntervalWithMills() {
        // Converting milliseconds to milliseconds returns 50 unchanged.
        return TimeUnit.MILLISECONDS.toMillis(SLOW_INTERACTION_FIND_INTERVAL);
    }
}
