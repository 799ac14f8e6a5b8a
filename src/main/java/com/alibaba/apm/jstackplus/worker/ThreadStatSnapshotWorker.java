/*
 * Samples every live thread in the JVM a fixed number of times, building one StackTraceStat tree
 * of where runnable threads are busy. The tree is stored as an encoded hot-method snapshot
 * together with the requesting user. The class overrides the AbstractJStackPlusWorker hooks:
 * isOver counts down the remaining samples, processThread takes one full dump, storeStackTraceStat
 * writes the result, and releaseResource returns the slot to ThreadStatSnapshotWatcher.
 */
package com.alibaba.apm.jstackplus.worker;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.common.store.StoreServer;
import com.alibaba.apm.utils.EagleEyeCoreUtil;
import com.alibaba.apm.utils.EagleEyeEncoder;
import com.alibaba.apm.jstackplus.model.BlockCall;
import com.alibaba.apm.jstackplus.model.StackTraceStat;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.jstackplus.utils.JStackPlusUtils;
import com.alibaba.apm.jstackplus.watcher.ThreadStatSnapshotWatcher;

import java.lang.management.ThreadInfo;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * 线程栈任务抓取类
 */
public class ThreadStatSnapshotWorker extends AbstractJStackPlusWorker{

    /**
     * Five-minute cap on the listen span, passed to the base worker together with a sampling
     * interval of 100.
     */
    private static final int MAX_GLOBAL_LISTEN_TIME_SPAN = 5 * 60 * 1000;

    private int samplingCount;
    private String user;
    private ThreadStatSnapshotWatcher watcher;

    public ThreadStatSnapshotWorker(ExecutorService executor, int samplingCount, String user, ThreadStatSnapshotWatcher watcher) {
        super(JStackPlusConstant.HOT_METHOD_TYPE_INDEX, executor, MAX_GLOBAL_LISTEN_TIME_SPAN,
                100);
        this.samplingCount = samplingCount;
        this.user = user;
        this.watcher = watcher;
    }

    @Override
    public boolean isOver() {
        // Pre-decrements the count. With samplingCount 3, the first three calls see 2, 1 and 0 and
        // return false; the fourth sees -1 and returns true.
        return --samplingCount < 0;
    }

    @Override
    public long processThread() {
        long start = System.currentTimeMillis();
        // Dumps every live thread's stack, leaving out locked monitor and synchronizer details.
        ThreadInfo[] threadInfos = threadMXBean.dumpAllThreads(false, false);
        long cost = System.currentTimeMillis() - start;
        TraceLogger.info("JStack Plus dump all thread info once cost: " + cost + "ms.");

        if (threadInfos == null) {
            return -1;
        }

        for (ThreadInfo threadInfo : threadInfos) {
            // 排除正在做jstack的线程
            if (threadInfo != null
                    && threadInfo.getThreadState() != Thread.State.TERMINATED
                    && currentThreadId != threadInfo.getThreadId()) {
                processThreadStatThreadInfo(threadInfo);
            }
        }
        return cost;
    }

    private void processThreadStatThreadInfo(ThreadInfo threadInfo) {
        Thread.State threadState = threadInfo.getThreadState();
        StackTraceElement[] stackTrace = threadInfo.getStackTrace();

        //仅对可运行状态的线程进行统计，过滤掉栈顶为阻塞调用的线程
        if (threadState != Thread.State.RUNNABLE
                || stackTrace == null
                || stackTrace.length <= 0
                || BlockCall.isBlockCall(stackTrace[0].getClassName(), stackTrace[0].getMethodName())) {
            return;
        }

        if (rootStat == null) {
            // Passes 1 where InteractionSnapshotWorker passes its sampling interval in
            // milliseconds, both here and for each frame below.
            rootStat = new StackTraceStat(1, "[$root]");
        }

        long createTime = rootStat.getAllTime();
        JStackPlusUtils.increaseTime(rootStat, threadState);
        StackTraceStat parent = rootStat;

        // Walks outward from element 0, the innermost frame. The tree is therefore rooted at the
        // executing method and branches by caller, merging the same top methods across threads.
        for (int i = 0; i < stackTrace.length; i++) {
            parent = JStackPlusUtils.processStackTraceElement(
                    parent,
                    stackTrace[i],
                    threadState,
                    1,
                    createTime);
        }
    }

    @Override
    public void releaseResource() {
        // After the base release, the watcher's stopWatch returns the slot so a later requestWatch
        // can start a new run.
        super.releaseResource();
        if (watcher != null) {
            watcher.stopWatch();
        }
    }

    @Override
    public void storeStackTraceStat(StackTraceStat root) {
        Map<String, Object> props = new HashMap<String, Object>(16);
        // rt reports listenSpan from the base worker rather than a request time, and no trace
        // context is passed to the encoder.
        props.put("rt", listenSpan);
        props.put("stt", type);
        props.put("rootCost", root.getAllTime());
        props.put("user", user);
        props.put("ip", EagleEyeCoreUtil.getLocalAddress());
        props.put("pid", EagleEyeCoreUtil.getCurrrentPid());

        // Nodes are listed by accumulated time, not by creation order as in the interaction
        // snapshot.
        List<StackTraceStat> stackTraceStatList = JStackPlusUtils.transformStatsAsList(
                root,
                JStackPlusConstant.ORDER_BY_ALL_TIME);
        String result = EagleEyeEncoder.encodeDumpStr(
                "ThreadStatSnapshot",
                null,
                stackTraceStatList,
                new Object[] { props });
        StoreServer.store(JStackPlusConstant.JSTACK_PLUS_SNAPSHOT_KEY, result);
    }

}
