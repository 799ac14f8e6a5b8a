/*
 * Samples every live thread in the JVM a fixed number of times, 100 ms apart and for at most 300
 * seconds. RUNNABLE stacks are counted into one tree built from the top frame down. The sample
 * count arrives already clamped by HotMethodWatcher and is used up by isOver, so processThread
 * runs once per count. At the end the tree is flattened by total time, encoded as a
 * HotMethodSnapshot with run metadata and stored, and the watcher's slot is returned.
 */
package com.alibaba.apm.jstackplus.worker;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.common.store.StoreServer;
import com.alibaba.apm.jstackplus.model.BlockCall;
import com.alibaba.apm.jstackplus.model.StackTraceStat;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.jstackplus.utils.JStackPlusUtils;
import com.alibaba.apm.jstackplus.watcher.HotMethodWatcher;
import com.alibaba.apm.utils.EagleEyeCoreUtil;
import com.alibaba.apm.utils.EagleEyeEncoder;

import java.lang.management.ThreadInfo;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * 全局热点方法线程快照分析统计线程
 *
 */
public class HotMethodWorker extends AbstractJStackPlusWorker {

    private static final int MAX_GLOBAL_LISTEN_TIME_SPAN = 300000;

    private int samplingCount;
    private String user;
    private HotMethodWatcher watcher;

    public HotMethodWorker(ExecutorService executor, int samplingCount, String user, HotMethodWatcher watcher) {
        super(JStackPlusConstant.HOT_METHOD_TYPE_INDEX, executor, MAX_GLOBAL_LISTEN_TIME_SPAN, 100);
        this.samplingCount = samplingCount;
        this.user = user;
        this.watcher = watcher;
    }

    /**
     * 判断采样是否已经结束，去除最大采样次数，进行本地统计
     */
    @Override
    public boolean isOver() {
        // Pre-decrement, so a count of 3 gives 2, 1 and 0, which continue, and then -1, which
        // stops: exactly three dumps.
        return --samplingCount < 0;
    }

    /**
     * 统计每一个线程的堆栈
     */
    @Override
    public long processThread() {
        long start = System.currentTimeMillis();
        // Dumps all threads without monitor or synchronizer info; the whole dump cost is returned
        // to the run loop for its total.
        ThreadInfo[] threadInfos = threadMXBean.dumpAllThreads(false, false);
        long cost = System.currentTimeMillis() - start;
        TraceLogger.info("JStack Plus dump all thread info once cost: " + cost + "ms.");
        if (threadInfos == null) {
            return -1L;
        }
        for (ThreadInfo threadInfo : threadInfos) {
            if (threadInfo == null) {
                continue;
            }
            if (threadInfo.getThreadState() == Thread.State.TERMINATED) {
                continue;
            }
            // Skips the worker's own thread so the sampler does not count itself.
            if (currentThreadId == threadInfo.getThreadId()) {
                continue;
            }
            processThreadStatThreadInfo(threadInfo);
        }
        return cost;
    }

    /**
     * 统计单个运行中线程的堆栈
     */
    private void processThreadStatThreadInfo(ThreadInfo threadInfo) {
        Thread.State threadState = threadInfo.getThreadState();
        StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        // Only RUNNABLE threads are counted. A thread whose top frame BlockCall.isBlockCall
        // reports is dropped as well.
        if (threadState != Thread.State.RUNNABLE) {
            return;
        }
        if (stackTrace == null || stackTrace.length <= 0) {
            return;
        }
        if (BlockCall.isBlockCall(stackTrace[0].getClassName(), stackTrace[0].getMethodName())) {
            return;
        }
        /*
         * 统计根节点
         */
        if (rootStat == null) {
            rootStat = new StackTraceStat(1, "[$root]");
        }
        // The root's total before this sample is added; it is passed to every node touched in this
        // sample.
        long createTime = rootStat.getAllTime();
        //1. 更新根统计树
        JStackPlusUtils.increaseTime(rootStat, threadState);
        StackTraceStat parent = rootStat;
        //2. 按栈顶到栈底的顺序遍历栈帧
        for (int i = 0; i < stackTrace.length; i++) {
            //3. 根据StackTraceElement更新统计树
            parent = JStackPlusUtils.processStackTraceElement(parent, stackTrace[i], threadState, 1, createTime);
        }
    }

    /**
     * 统计完成后释放资源
     */
    @Override
    public void releaseResource() {
        super.releaseResource();
        if (watcher != null) {
            // Returns the HotMethodWatcher slot so a later requestWatch can start again once its
            // interval has passed.
            watcher.stopWatch();
        }
    }

    @Override
    public void storeStackTraceStat(StackTraceStat rootStat) {
        HashMap<String, Object> props = new HashMap<String, Object>(16);
        /*
         * 记录监听耗时
         */
        props.put("rt", listenSpan);
        props.put("stt", type);
        props.put("rootCost", rootStat.getAllTime());
        props.put("user", user);
        props.put("ip", EagleEyeCoreUtil.getLocalAddress());
        List<StackTraceStat> stackTraceStatList = JStackPlusUtils.transformStatsAsList(rootStat, JStackPlusConstant.ORDER_BY_ALL_TIME);
        String result = EagleEyeEncoder.encodeDumpStr("HotMethodSnapshot", null, stackTraceStatList, new Object[]{props});
        StoreServer.store(JStackPlusConstant.JSTACK_PLUS_SNAPSHOT_KEY, result);
    }

}
