package com.alibaba.apm.common.trace;

import com.alibaba.apm.common.model.SpanContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host agent's trace observer (the host is not in this repo): keeps the span
 * listeners and tells them when a server span is received and sent.
 */
public class TraceObserver {

    private static final TraceObserver INSTANCE = new TraceObserver();

    public static TraceObserver getInstance() {
        return INSTANCE;
    }

    private final List<SpanListener> listeners = new CopyOnWriteArrayList<SpanListener>();

    public void registerSpanListener(SpanListener listener) {
        listeners.add(listener);
    }

    public void removeSpanListener(SpanListener listener) {
        listeners.remove(listener);
    }

    /**
     * Host side: a server span opens on the calling thread.
     */
    public void serverRecv(SpanContext ctx) {
        for (SpanListener listener : listeners) {
            listener.afterServerRecv(ctx);
        }
    }

    /**
     * Host side: the server span closes on the calling thread with its result code.
     */
    public void serverSend(SpanContext ctx, String resultCode) {
        ctx.end(resultCode);
        for (SpanListener listener : listeners) {
            listener.afterServerSend(ctx);
        }
    }
}
