/*
 * Samples the stack of one request-handling thread at the configured interaction interval for up
 * to 15 seconds, merging each sample into a StackTraceStat tree. The tree is stored as an encoded
 * snapshot tagged with the request's response time and result code. The class overrides hooks of
 * AbstractJStackPlusWorker: isOver ends sampling when the recorder's trace id changes,
 * processThread takes one sample, storeStackTraceStat writes the result, and releaseResource hands
 * the slot back to the owning watcher.
 */
package com.alibaba.apm.jstackplus.worker;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.common.store.StoreServer;
import com.alibaba.apm.utils.CommonUtil;
import com.alibaba.apm.utils.EagleEyeCoreUtil;
import com.alibaba.apm.utils.EagleEyeEncoder;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import com.alibaba.apm.jstackplus.model.StackTraceStat;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.jstackplus.utils.JStackPlusUtils;
import com.alibaba.apm.jstackplus.watcher.AbstractInteractionSnapshotWatcher;

import java.lang.management.ThreadInfo;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * 慢交互jstack抓取类
 *
 */
public class InteractionSnapshotWorker extends AbstractJStackPlusWorker {

    /**
     * 最大监听时长，默认15S
     */
    private static final int MAX_INTERACTION_LISTEN_TIME_SPAN = 15 * 1000;

    /**
     * 监听的traceID
     */
    private String traceId;
    /**
     * Trace context captured at construction. It may be null, in which case the stored rt and rc
     * fall back to 0 and "00".
     */
    private SpanContext ctx;
    private JStackPlusRecorder recorder;
    private AbstractInteractionSnapshotWatcher watcher;

    public InteractionSnapshotWorker(ExecutorService executor, JStackPlusRecorder recorder, int type, AbstractInteractionSnapshotWatcher watcher) {
        super(type, executor, MAX_INTERACTION_LISTEN_TIME_SPAN, JStackPlusConfig.getInteractionSamplingInterval());
        this.recorder = recorder;
        this.ctx = recorder.getCtx();
        this.traceId = recorder.getTraceId();
        this.watcher = watcher;
    }

    @Override
    public boolean isOver() {
        // Compares by reference against the id captured at construction. Sampling therefore stops
        // once stopWatch nulls the id or the recorder is given a different id String.
        return recorder.getTraceId() == null || recorder.getTraceId() != traceId;
    }

    @Override
    public long processThread() {
        long start = System.currentTimeMillis();
        // Requests at most 256 frames of the recorded thread; the JDK returns null when that
        // thread is no longer alive.
        ThreadInfo threadInfo = threadMXBean.getThreadInfo(
                recorder.getThreadId(),
                256);
        long cost = System.currentTimeMillis() - start;

        /**
         * 当超过1秒后，说明jstack的性能严重下降，不建议使用。
         */
        if (cost > 1000L) {
            TraceLogger.warn("JStack Plus getThreadInfo cost too much time, disable to avoid affect business logic.");
        }
        // Returns -1 instead of the elapsed time when the thread is gone or has terminated.
        if (threadInfo == null || threadInfo.getThreadState() == Thread.State.TERMINATED) {
            TraceLogger.warn("JStack Plus InteractionSnapshotWorker get threadInfo failed.");
            return -1;
        }

        processSingleThreadInfo(threadInfo);
        return cost;
    }

    private void processSingleThreadInfo(ThreadInfo threadInfo) {
        Thread.State threadState = threadInfo.getThreadState();

        if (rootStat == null) {
            rootStat = new StackTraceStat(intervalMillis, "[$root]");
        }

        // The root's accumulated time before this sample is captured here and passed with every
        // frame as createTime.
        long createTime = rootStat.getAllTime();
        JStackPlusUtils.increaseTime(rootStat, threadState);
        StackTraceStat parent = rootStat;
        StackTraceElement[] stackTrace = threadInfo.getStackTrace();

        // Element 0 of a stack trace is the innermost frame, so walking from the end builds each
        // path from the outermost caller inward. Each frame becomes the parent of the next, and
        // each is weighted by intervalMillis.
        for (int i = stackTrace.length - 1; i >= 0; i--) {
            parent = JStackPlusUtils.processStackTraceElement(
                    parent,
                    stackTrace[i],
                    threadState,
                    intervalMillis,
                    createTime);
        }
    }

    @Override
    public void releaseResource() {
        // After the base release, the watcher returns its slot and resets the recorder's trace id
        // and watch flag, so the request can be watched again.
        super.releaseResource();
        if (watcher != null) {
            watcher.stopWatch(recorder);
        }
    }

    @Override
    public void storeStackTraceStat(StackTraceStat root) {
        int defaultRt = ctx == null ? 0 : ctx.getUseTime();
        String defaultRc = ctx == null ? "00" : ctx.getResultCode();

        Map<String, Object> props = new HashMap<String, Object>(16);
        // A timed-out watch reports the full 15000 ms listen span and result code "03" instead of
        // the context's values.
        props.put("rt", isTimeout ? MAX_INTERACTION_LISTEN_TIME_SPAN : defaultRt);
        props.put("rc", isTimeout ? "03" : defaultRc);
        props.put("stt", type);
        props.put("rootCost", root.getAllTime());
        props.put("tn", CommonUtil.convert2ThreadNameGroup(recorder.getThreadName()));
        props.put("ip", EagleEyeCoreUtil.getLocalAddress());
        props.put("pid", EagleEyeCoreUtil.getCurrrentPid());

        List<StackTraceStat> stackTraceStatList = JStackPlusUtils.transformStatsAsList(
                root,
                JStackPlusConstant.ORDER_BY_CREATE_TIME);
        String result = EagleEyeEncoder.encodeDumpStr(
                "InteractionStatSnapshot",
                ctx,
                stackTraceStatList,
                new Object[] { props });
        StoreServer.store(JStackPlusConstant.JSTACK_PLUS_SNAPSHOT_KEY, result);
    }
}
