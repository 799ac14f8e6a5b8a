/*
 * Singleton that starts whole-JVM thread stack sampling on request. requestWatch checks two config
 * switches, throttles by time and reserves a slot; startWatch then launches a
 * ThreadStatSnapshotWorker with the sampling count and the requesting user. The worker calls
 * stopWatch when it finishes to give the slot back.
 */
package com.alibaba.apm.jstackplus.watcher;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.jstackplus.worker.ThreadStatSnapshotWorker;

/**
 * @Description: 线程栈抓取类
 */
public class ThreadStatSnapshotWatcher extends AbstractJStackPlusWatcher {

    private ThreadStatSnapshotWatcher() {
        super(JStackPlusConstant.COMMON_EXECUTOR_SIZE, "EagleEye-Thread-Stat-Snapshot-");
    }

    /**
     * 单例
     */
    private static final ThreadStatSnapshotWatcher INSTANCE = new ThreadStatSnapshotWatcher();

    public static ThreadStatSnapshotWatcher getInstance() {
        return INSTANCE;
    }

    /**
     * Earliest time, in epoch milliseconds, after which a new sampling run may start. Starting at
     * zero lets the first request through.
     */
    private long nextWatchTime = 0;

    /**
     * 线程栈抓取采样逻辑
     */
    public void requestWatch(int samplingCount, String user) {
        if (!JStackPlusConfig.isEnableThreadStackRecorder() || !JStackPlusConfig.isEnableGlobalThreadStackRecorder()) {
            return;
        }
        long curTime = System.currentTimeMillis();
        // requestResource is only reached once the interval has passed, so throttled calls take no
        // slot.
        if (curTime > nextWatchTime && requestResource()) {
            nextWatchTime = curTime + JStackPlusConstant.THREAD_SNAPSHOT_WATCH_INTERVAL;
            startWatch(samplingCount, user);
        }
    }

    private void startWatch(int samplingCount, String user) {
        //参数不合法则赋予默认值
        if (samplingCount > JStackPlusConstant.MAX_THREAD_SNAPSHOT_SAMPLING_COUNT
                || samplingCount < 1) {
            // Counts above the maximum or below 1 fall back to the default; for example, 0 becomes
            // DEFAULT_SNAPSHOT_COUNT.
            samplingCount = JStackPlusConstant.DEFAULT_SNAPSHOT_COUNT;
        }
        ThreadStatSnapshotWorker worker = new ThreadStatSnapshotWorker(executor, samplingCount, user, INSTANCE);
        worker.start();
        TraceLogger.info("JStack Plus thread stat snapshot watch begin: " + samplingCount);
    }

    public void stopWatch() {
        super.releaseResource();
    }
}
