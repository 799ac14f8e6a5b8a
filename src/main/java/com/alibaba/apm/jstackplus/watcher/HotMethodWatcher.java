/*
 * Throttles and starts whole-JVM stack sampling through one shared instance. requestWatch returns
 * at once unless both recorder switches are on. It then allows at most one start per
 * THREAD_SNAPSHOT_WATCH_INTERVAL, and only when a resource slot is free. The HotMethodWorker it
 * launches calls stopWatch when done to return that slot.
 */
package com.alibaba.apm.jstackplus.watcher;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.jstackplus.worker.HotMethodWorker;

/**
 * 全局热点方法切面
 *
 */
public class HotMethodWatcher extends AbstractJStackPlusWatcher {

    private HotMethodWatcher() {
        super(JStackPlusConstant.COMMON_EXECUTOR_SIZE, "EagleEye-HotMethod-Watcher-");
    }

    private static final HotMethodWatcher INSTANCE = new HotMethodWatcher();

    public static HotMethodWatcher getInstance() {
        return INSTANCE;
    }

    /**
     * Time after which the next start is allowed; 0 lets the first request through.
     */
    private long nextWatchTime = 0L;

    public void requestWatch(int samplingCount, String user) {
        if (!JStackPlusConfig.isEnableThreadStackRecorder() || !JStackPlusConfig.isEnableGlobalThreadStackRecorder()) {
            return;
        }
        long curTime = System.currentTimeMillis();
        // The time test comes first, so while throttled requestResource is never called and no
        // slot is taken that would need returning.
        if (curTime > nextWatchTime && requestResource()) {
            nextWatchTime = curTime + JStackPlusConstant.THREAD_SNAPSHOT_WATCH_INTERVAL;
            /*
             * 启动任务监测
             */
            startWatch(samplingCount, user);

        }
    }

    private void startWatch(int samplingCount, String user) {
        // Clamps the count into 1..MAX_THREAD_SNAPSHOT_SAMPLING_COUNT: 0 or a negative value
        // becomes 1, and anything above the cap becomes the cap.
        if (samplingCount > JStackPlusConstant.MAX_THREAD_SNAPSHOT_SAMPLING_COUNT) {
            samplingCount = JStackPlusConstant.MAX_THREAD_SNAPSHOT_SAMPLING_COUNT;
        } else if (samplingCount < 1) {
            samplingCount = 1;
        }
        HotMethodWorker worker = new HotMethodWorker(executor, samplingCount, user, INSTANCE);
        worker.start();
        TraceLogger.info("JStack Plus thread stat snapshot watch begin: " + samplingCount);
    }

    public void stopWatch() {
        super.releaseResource();
    }
}
