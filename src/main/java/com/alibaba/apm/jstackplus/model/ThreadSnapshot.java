/*
 * Holds one aggregated thread-dump entry: a thread name group, a thread state, how many samples
 * fell into it, their summed CPU time and a stack trace string. Callers grow the totals in place
 * through incrementCount and incrementCpu. compareTo orders entries by count, highest first, so
 * sorting puts the most frequent entries at the front. The fields tagged with JSONDumpField carry
 * short names such as "tng", while stat is transient and only kept in memory.
 */
package com.alibaba.apm.jstackplus.model;

import com.alibaba.apm.common.annotation.JSONDumpField;

public class ThreadSnapshot implements Comparable<ThreadSnapshot> {
    @JSONDumpField(name = "tng")
    private String threadNameGroup;

    @JSONDumpField(name = "ts")
    private String threadState;

    @JSONDumpField(name = "count")
    private long count;

    @JSONDumpField(name = "cpu")
    private long cpuTime;

    /**
     * Not set by the constructor, so it stays null until setStackTrace is called.
     */
    @JSONDumpField(name = "st")
    private String stackTrace;


    /**
     * not serialized child stat
     */
    private transient StackTraceStat stat;


    /**
     * The constructor takes starting totals, so an entry may begin from a nonzero count or CPU
     * time.
     */
    public ThreadSnapshot(String threadNameGroup, String threadState, long count, long cpuTime, StackTraceStat stat) {
        this.threadNameGroup = threadNameGroup;
        this.threadState = threadState;
        this.count = count;
        this.cpuTime = cpuTime;
        this.stat = stat;
    }

    public void incrementCount() {
        this.count++;
    }

    /**
     * Adds the given amount to the running total, e.g. 30 then 20 gives 50.
     */
    public void incrementCpu(long cpuTime) {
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

    /**
     * Only count is compared, so entries with equal counts return 0 whatever their names or
     * states. For example, counts 5 and 3 give -1, placing 5 first. Relational tests avoid the
     * overflow a subtraction of longs could cause.
     */
    @Override
    public int compareTo(ThreadSnapshot o) {

        // descending by count
        if (count > o.count)
            return -1;
        if (count < o.count)
            return +1;

        return 0;
    }

    @Override
    public String toString() {
        return "ThreadSnapshot{" +
                "threadNameGroup='" + threadNameGroup + '\'' +
                ", threadState='" + threadState + '\'' +
                ", count=" + count +
                ", cpuTime=" + cpuTime +
                ", stackTrace='" + stackTrace + '\'' +
                '}';
    }
}
