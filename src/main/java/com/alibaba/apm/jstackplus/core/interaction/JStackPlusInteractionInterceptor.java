/*
 * Keeps one reusable recorder per server-handling thread so scheduled scans can sample requests
 * that run too long. When a server span is received, the calling thread reuses its recorder or
 * claims a slot in a shared fixed-size array, points the recorder at the span context, and asks
 * the service watcher to watch it. When the server span is sent, the recorder's trace id is
 * cleared, and the finder treats the slot as idle. The array and its used count are shared with
 * ScheduleJStackPlusSlowInteractionFinder, which scans them and frees stale slots.
 */
package com.alibaba.apm.jstackplus.core.interaction;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.common.trace.SpanListener;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.jstackplus.watcher.ServiceWatcher;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class JStackPlusInteractionInterceptor implements SpanListener {

    private static final JStackPlusInteractionInterceptor INSTANCE = new JStackPlusInteractionInterceptor();
    private JStackPlusInteractionInterceptor() {

    }
    public static JStackPlusInteractionInterceptor getInstance() {
        return INSTANCE;
    }

    private final static ServiceWatcher serviceWatcher = ServiceWatcher.getInstance();

    // Recorder per thread, reused to avoid frequent creation
    private ThreadLocal<JStackPlusRecorder> localRecorder = new ThreadLocal<JStackPlusRecorder>();

    // Cache JStackPlusRecorder into the array
    private AtomicInteger usedRecordSize = new AtomicInteger(0);
    /**
     * A null slot is free. Slots are claimed only by compareAndSet from null, so two threads never
     * take the same index. usedRecordSize counts claimed slots and is decremented by the finder
     * when it frees one.
     */
    private AtomicReferenceArray<JStackPlusRecorder> recorderArray = new AtomicReferenceArray<JStackPlusRecorder>
            (JStackPlusConstant.MAX_RECORD_SIZE);

    public AtomicReferenceArray<JStackPlusRecorder> getRecorderArray() {
        return recorderArray;
    }

    public AtomicInteger getUsedRecordSize() {
        return usedRecordSize;
    }

    private void beforeInteractionStart(SpanContext ctx) {

        // Both flags must be on or nothing is recorded. afterInteractionEnd still clears the trace
        // id of an existing recorder either way.
        if(! JStackPlusConfig.isEnableThreadProfiler()  || ! JStackPlusConfig.isEnableGlobalThreadProfiler() ){
            return ;
        }

        JStackPlusRecorder recorder = localRecorder.get();
        // The finder frees the slot of a recorder over a day old, so the thread drops it and
        // claims a new slot.
        if (recorder != null && System.currentTimeMillis() > recorder.getStartTime()
                + ScheduleJStackPlusSlowInteractionFinder.DELETE_TIME) {
            localRecorder.remove();
            recorder = null;
        }
        // The count check is only a fast path; the slot scan decides. If every slot is taken by
        // the time this thread scans, the new recorder is never stored, and the thread goes
        // unrecorded for this request.
        if (recorder == null && usedRecordSize.get() < JStackPlusConstant.MAX_RECORD_SIZE) {
            Thread curThread = Thread.currentThread();
            recorder = new JStackPlusRecorder(curThread.getId(), curThread.getName(), ctx);
            for (int i = 0; i < JStackPlusConstant.MAX_RECORD_SIZE; i++) {
                if (recorderArray.compareAndSet(i, null, recorder)) {
                    int usedCount = usedRecordSize.incrementAndGet();
                    localRecorder.set(recorder);
                    // Warns once the count reaches capacity; further threads then skip the scan at
                    // the count check.
                    if (usedCount >= JStackPlusConstant.MAX_RECORD_SIZE) {
                        TraceLogger.warn("The recorder array for stack trace is full: " + usedCount);
                    }
                    break;
                }
            }
        } else if (recorder != null){
            recorder.updateCtx(ctx);
        }
        // This reads the thread-local, not the local variable, because a freshly built recorder
        // that found no free slot was never stored and must not be watched.
        if ((recorder = localRecorder.get()) != null) {
            serviceWatcher.requestWatch(recorder, JStackPlusConstant.SERVICE_TYPE_INDEX);
        }
    }

    private void afterInteractionEnd() {
        JStackPlusRecorder recorder;
        if ((recorder = localRecorder.get()) != null) {
            // The slot stays claimed for this thread's next request; only the trace id marks it
            // idle to the finder.
            recorder.setTraceId(null);
        }
    }



    @Override
    public void afterClientSend(SpanContext context) {

    }

    @Override
    public void afterClientRecv(SpanContext context) {

    }

    @Override
    public void afterServerRecv(SpanContext context) {
        // Only server spans drive recording; the client callbacks do nothing.
        beforeInteractionStart(context);
    }

    @Override
    public void afterServerSend(SpanContext context) {
        afterInteractionEnd();
    }
}
