package com.alibaba.apm.common.schedule;

/**
 * Stand-in for the host agent's periodic task (the host is not in this repo).
 */
public interface ScheduleTask {
    void run() throws Exception;

    long getIntervalWithMills();
}
