package com.alibaba.apm.common.schedule;

import com.alibaba.apm.common.factory.NamedThreadFactory;
import com.alibaba.apm.common.log.TraceLogger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host agent's scheduler (the host is not in this repo): runs each task at once,
 * then every getIntervalWithMills() ms, on daemon threads.
 */
public class ScheduleTaskService {

    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2,
            new NamedThreadFactory("Host-Schedule-", true));

    public static void addScheduleTask(final ScheduleTask task) {
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    // a failing run keeps the task's schedule
                    TraceLogger.warn("fail to run schedule task " + task.getClass().getName(), t);
                }
            }
        }, 0, task.getIntervalWithMills(), TimeUnit.MILLISECONDS);
    }
}
