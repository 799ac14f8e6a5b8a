package com.alibaba.apm.common.trace;

import com.alibaba.apm.common.model.SpanContext;

/**
 * Stand-in for the host agent's span callback (the host is not in this repo).
 */
public interface SpanListener {
    void afterClientSend(SpanContext context);

    void afterClientRecv(SpanContext context);

    void afterServerRecv(SpanContext context);

    void afterServerSend(SpanContext context);
}
