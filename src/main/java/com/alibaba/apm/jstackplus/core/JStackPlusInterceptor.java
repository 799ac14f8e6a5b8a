/*
 * Gives each thread that serves requests a slot in a fixed-size shared array of recorders, which
 * the scheduled slow-interaction scanner reads. On server receive, with both profiler switches on,
 * a thread without a recorder claims the first empty slot by compare-and-set and keeps it in a
 * thread local. A thread that already has one only updates its context. On server send the trace
 * id is cleared, marking the thread idle while its slot stays taken, and the client-side callbacks
 * do nothing.
 */
package com.alibaba.apm.jstackplus.core;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.common.trace.SpanListener;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class JStackPlusInterceptor implements SpanListener {
    private static final JStackPlusInterceptor INSTANCE = new JStackPlusInterceptor();

    private JStackPlusInterceptor() {
    }

    public static JStackPlusInterceptor getInstance() {
        return INSTANCE;
    }

    /**
     * Lets a thread reach its own recorder without scanning the array; it is set only after the
     * thread has won a slot.
     */
    private ThreadLocal<JStackPlusRecorder> localRecorder = new ThreadLocal<JStackPlusRecorder>();

    /**
     * Counts occupied slots; the scheduled scanner decrements it when it empties a stale slot.
     */
    private AtomicInteger usedRecordSize = new AtomicInteger(0);
    private AtomicReferenceArray<JStackPlusRecorder> recorderArray = new AtomicReferenceArray<JStackPlusRecorder>
            (JStackPlusConstant.MAX_RECORD_SIZE);

    public AtomicReferenceArray<JStackPlusRecorder> getRecorderArray() {
        return recorderArray;
    }

    public AtomicInteger getUsedRecordSize() {
        return usedRecordSize;
    }

    private void beforeInteractionStart(SpanContext ctx) {
        // 线程首次进入时占用数组中的一个空位，已有recorder的线程只更新上下文
        if (JStackPlusConfig.isEnableThreadProfiler() && JStackPlusConfig.isEnableGlobalThreadProfiler()) {
            JStackPlusRecorder recorder = localRecorder.get();
            // The size check is only a quick skip, since concurrent threads may all pass it; the
            // loop below still bounds them, and a thread that finds every slot taken gets no
            // recorder and tries again on its next request.
            if (recorder == null && usedRecordSize.get() < JStackPlusConstant.MAX_RECORD_SIZE) {
                Thread curThread = Thread.currentThread();
                recorder = new JStackPlusRecorder(curThread.getId(), curThread.getName(), ctx);
                for (int i = 0; i < JStackPlusConstant.MAX_RECORD_SIZE; i++) {
                    // Compare-and-set against null lets racing threads each take a different slot
                    // without locking.
                    if (recorderArray.compareAndSet(i, null, recorder)) {
                        int usedCount = usedRecordSize.incrementAndGet();
                        localRecorder.set(recorder);
                        if (usedCount >= JStackPlusConstant.MAX_RECORD_SIZE) {
                            TraceLogger.warn("The recorder array for stack trace is full: " + usedCount);
                        }
                        return;
                    }
                }
            } else if (recorder != null) {
                recorder.updateCtx(ctx);
            }
        }
    }

    private void afterInteractionEnd() {
        JStackPlusRecorder recorder;
        if ((recorder = localRecorder.get()) != null) {
            // The recorder keeps its slot; a null trace id is what the scanner reads as not in a
            // request.
            recorder.setTraceId(null);
        }
    }

    public void afterClientSend(SpanContext context) {
    }

    public void afterClientRecv(SpanContext context) {
    }

    public void afterServerRecv(SpanContext context) {
        beforeInteractionStart(context);
    }

    public void afterServerSend(SpanContext context) {
        afterInteractionEnd();
    }
}
