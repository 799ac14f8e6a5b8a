package com.alibaba.apm.jstackplus.model;

import com.alibaba.apm.common.model.SpanContext;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One recorder per server thread: the request it runs now, claimed by the interceptor and
 * scanned by the slow interaction finder.
 */
public class JStackPlusRecorder {

    private final long threadId;
    private final String threadName;

    private volatile SpanContext ctx;
    /** null means the thread is idle **/
    private volatile String traceId;
    private volatile long startTime;
    private volatile String service;
    private volatile int rpcType;

    /** set while a worker watches this recorder **/
    private final AtomicBoolean watch = new AtomicBoolean(false);

    public JStackPlusRecorder(long threadId, String threadName, SpanContext ctx) {
        this.threadId = threadId;
        this.threadName = threadName;
        updateCtx(ctx);
    }

    /**
     * A new request on the same thread; the trace id is the ctx's own String, since the workers
     * compare it by reference.
     */
    public void updateCtx(SpanContext ctx) {
        this.ctx = ctx;
        this.service = ctx.getServiceName();
        this.rpcType = ctx.getRpcType();
        this.startTime = System.currentTimeMillis();
        this.traceId = ctx.getTraceId();
    }

    public SpanContext getCtx() {
        return ctx;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getService() {
        return service;
    }

    public int getRpcType() {
        return rpcType;
    }

    public AtomicBoolean isWatch() {
        return watch;
    }
}
