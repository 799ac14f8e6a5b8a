/*
 * Holds one aggregated row of a global thread snapshot: a thread name group and state, how many
 * samples hit it, and the CPU time summed over them. Callers build it with starting counters and
 * then grow them through incrementCount and incrementCpu. stackTrace starts null and is filled
 * only by setStackTrace, while the StackTraceStat tree rides along in a separate field. The
 * JSONField annotations give the short keys used when fastjson writes the object, and compareTo
 * orders rows by count, highest first.
 */
package com.alibaba.apm.jstackplus.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 总体快照
 * 
 */
public class JStackPlusGlobalSnapshot implements Comparable<JStackPlusGlobalSnapshot> {

    @JSONField(name = "tng")
    /** 线程分组名 **/
    private String     threadNameGroup;

    @JSONField(name = "ts")
    /** 线程状态 **/
    private String     threadState;

    @JSONField(name = "count")
    /** 快照次数 **/
    private long       count;

    @JSONField(name = "cpu")
    /** 线程的CPU时间 **/
    private long       cpuTime;

    @JSONField(name = "st")
    /** 调用栈 **/
    private String     stackTrace;

    /**
     * Transient, so Java serialization leaves the call tree out; it is independent of the
     * stackTrace string, which must be set separately.
     */
    private transient StackTraceStat stat;

    public JStackPlusGlobalSnapshot(String threadNameGroup, String threadState, long count,
            long cpuTime, StackTraceStat stat) {
        super();
        this.threadNameGroup = threadNameGroup;
        this.threadState = threadState;
        this.count = count;
        this.cpuTime = cpuTime;
        this.stat = stat;
    }

    public void incrementCount() {
        this.count++;
    }

    public void incrementCpu(long cpuTime) {
        // Accumulates rather than replaces: calls with 30 and then 20 on a row built with 0 leave
        // 50.
        this.cpuTime += cpuTime;
    }

    public long getCpuTime() {
        return cpuTime;
    }

    public void setCpuTime(long cpuTime) {
        this.cpuTime = cpuTime;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public String getThreadNameGroup() {
        return threadNameGroup;
    }

    public void setThreadNameGroup(String threadNameGroup) {
        this.threadNameGroup = threadNameGroup;
    }

    public String getThreadState() {
        return threadState;
    }

    public void setThreadState(String threadState) {
        this.threadState = threadState;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public StackTraceStat getStat() {
        return stat;
    }

    public void setStat(StackTraceStat stat) {
        this.stat = stat;
    }

    @Override
    public int compareTo(JStackPlusGlobalSnapshot o) {
        // The order is reversed so that sorting puts the highest count first, e.g. counts 3 and 7
        // sort as 7, 3; comparing instead of subtracting keeps large long counts from overflowing
        // an int result.
        if (this.count > o.count) {
            return -1;
        } else if (this.count < o.count) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("JStackPlusGlobalSnapshot{");
        sb.append("threadNameGroup='").append(threadNameGroup).append('\'');
        sb.append(", threadState='").append(threadState).append('\'');
        sb.append(", count=").append(count);
        sb.append(", cpuTime=").append(cpuTime);
        sb.append(", stackTrace='").append(stackTrace).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
