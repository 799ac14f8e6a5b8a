/*
 * Samples one request thread, found by the recorder's thread id, at the configured interval. It
 * stops after at most 15 seconds or when the recorder's trace changes. Each sample's stack is
 * added into rootStat from the outermost frame inward, so the tree follows the call path from
 * entry point to current frame. At the end the tree is ordered by creation, encoded with the span
 * context and request metadata as an InteractionSnapshot and stored. The watcher's stopWatch then
 * frees the slot and the recorder.
 */
package com.alibaba.apm.jstackplus.worker;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.common.store.StoreServer;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import com.alibaba.apm.jstackplus.model.StackTraceStat;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.jstackplus.utils.JStackPlusUtils;
import com.alibaba.apm.jstackplus.watcher.AbstractInteractionWatcher;
import com.alibaba.apm.utils.CommonUtil;
import com.alibaba.apm.utils.EagleEyeCoreUtil;
import com.alibaba.apm.utils.EagleEyeEncoder;

import java.lang.management.ThreadInfo;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * 基于单个线程快照数据分析统计线程
 *
 */
public class InteractionWorker extends AbstractJStackPlusWorker {

    /**
     * 最大监听时长
     */
    protected static final int MAX_INTERACTION_LISTEN_TIME_SPAN = 15000;
    private static final int DANGEROUS_LISTEN_MILLS = 1000;

    /**
     * Trace id captured at construction; sampling ends once the recorder no longer holds this same
     * object.
     */
    private String traceId;
    protected SpanContext ctx;
    protected JStackPlusRecorder recorder;
    protected AbstractInteractionWatcher watcher;

    public InteractionWorker(ExecutorService executor, JStackPlusRecorder recorder, int type,
                             AbstractInteractionWatcher watcher) {
        super(type, executor, MAX_INTERACTION_LISTEN_TIME_SPAN,
                JStackPlusConfig.getInteractionSamplingInterval());
        this.recorder = recorder;
        this.ctx = recorder.getCtx();
        this.traceId = recorder.getTraceId();
        this.watcher = watcher;
    }

    @Override
    public boolean isOver() {
        // Compares by reference: clearing the id, or setting any other String instance, ends
        // sampling.
        return recorder.getTraceId() == null || recorder.getTraceId() != traceId;
    }

    @Override
    public long processThread() {
        long start = System.currentTimeMillis();
        // At most 256 frames are taken from the sampled thread.
        ThreadInfo threadInfo = threadMXBean.getThreadInfo(recorder.getThreadId(), 256);
        long cost = System.currentTimeMillis() - start;
        // A slow call only logs a warning; sampling goes on.
        if (cost > DANGEROUS_LISTEN_MILLS) {
            TraceLogger.warn("JStack Plus getThreadInfo cost too much time, suggest to disable the switcher: "
                    + cost + " ms.");
        }
        // A null info or a TERMINATED state means the thread is gone, and -1 ends the run loop.
        if (threadInfo == null || threadInfo.getThreadState() == Thread.State.TERMINATED) {
            TraceLogger.warn("JStack Plus InteractionWorker get threadInfo failed.");
            return -1L;
        }
        processSingleThreadInfo(threadInfo);
        return cost;
    }

    public void processSingleThreadInfo(ThreadInfo threadInfo) {
        Thread.State threadState = threadInfo.getThreadState();
        if (rootStat == null) {
            rootStat = new StackTraceStat(intervalMillis, "[$InteractionRoot]");
        }
        long createTime = rootStat.getAllTime();
        JStackPlusUtils.increaseTime(rootStat, threadState);
        StackTraceStat parent = rootStat;
        /*
         * 反转树结构
         */
        StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        // Walks from the last (outermost) frame down to frame 0, the opposite of HotMethodWorker,
        // so the root's children are entry points.
        for (int i = stackTrace.length - 1; i >= 0; i--) {
            parent = JStackPlusUtils.processStackTraceElement(parent, stackTrace[i], threadState,
                    intervalMillis, createTime);
        }
    }

    @Override
    public void releaseResource() {
        super.releaseResource();
        if (watcher != null) {
            watcher.stopWatch(recorder);
        }
    }

    @Override
    public void storeStackTraceStat(StackTraceStat rootStat) {
        int defaultRt = ctx == null ? 0 : ctx.getUseTime();
        String defaultRc = ctx == null ? "00" : ctx.getResultCode();
        HashMap<String, Object> props = new HashMap<String, Object>(16);
        // A timed-out run reports the 15000 ms limit and code 03. Otherwise it reports the span's
        // use time and result code, or 0 and 00 when there is no context.
        props.put("rt", isTimeout ? MAX_INTERACTION_LISTEN_TIME_SPAN : defaultRt);
        props.put("rc", isTimeout ? "03" : defaultRc);
        props.put("stt", type);
        props.put("rootCost", rootStat.getAllTime());
        props.put("tn", CommonUtil.convert2ThreadNameGroup(recorder.getThreadName()));
        props.put("ip", EagleEyeCoreUtil.getLocalAddress());
        List<StackTraceStat> stackTraceStatList = JStackPlusUtils.transformStatsAsList(rootStat, JStackPlusConstant.ORDER_BY_CREATE_TIME);
        String result = EagleEyeEncoder.encodeDumpStr("InteractionSnapshot", ctx, stackTraceStatList,
                new Object[]{props});
        StoreServer.store(JStackPlusConstant.JSTACK_PLUS_SNAPSHOT_KEY, result);
    }

}
