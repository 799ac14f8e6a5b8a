package com.alibaba.apm.common.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host agent's span context (the host is not in this repo).
 */
public class SpanContext {

    private final String traceId;
    private final String serviceName;
    private final int rpcType;
    private final Object[] enterParams;
    private final long startTime = System.currentTimeMillis();

    private volatile int useTime;
    private volatile String resultCode;
    private volatile boolean dump;
    private final Map<String, String> localUserData = new HashMap<String, String>();
    private final Map<String, Object> attachments = new HashMap<String, Object>();

    public SpanContext(String traceId, String serviceName, int rpcType, Object... enterParams) {
        this.traceId = traceId;
        this.serviceName = serviceName;
        this.rpcType = rpcType;
        this.enterParams = enterParams;
    }

    /**
     * Host side: the span closes.
     */
    public void end(String resultCode) {
        this.useTime = (int) (System.currentTimeMillis() - startTime);
        this.resultCode = resultCode;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getRpcType() {
        return rpcType;
    }

    public Object[] getEnterParams() {
        return enterParams;
    }

    public int getUseTime() {
        return useTime;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setDump(boolean dump) {
        this.dump = dump;
    }

    public synchronized void putLocalUserData(String key, String value) {
        localUserData.put(key, value);
    }

    public synchronized void putAttachment(String key, Object value) {
        attachments.put(key, value);
    }
}
