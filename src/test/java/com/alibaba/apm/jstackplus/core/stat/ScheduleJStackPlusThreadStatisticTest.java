package com.alibaba.apm.jstackplus.core.stat;

import com.alibaba.apm.common.config.ConfigServer;
import com.alibaba.apm.jstackplus.JStackPlusInitializer;
import com.alibaba.apm.utils.EagleEyeCoreUtil;
import org.junit.Test;

import static com.alibaba.apm.jstackplus.HostDriver.*;
import static org.junit.Assert.*;

public class ScheduleJStackPlusThreadStatisticTest {

    private static final Object LOCK = new Object();

    private static Thread idle(String name) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    try {
                        LOCK.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    public void threadsAreReportedByNameGroupAndStateWithCpuDeltas() throws Exception {
        capture();
        idle("stat-idle-1");
        idle("stat-idle-2");
        serve("stat-busy-1", "none", 10000);
        Thread.sleep(300L);
        String ip = EagleEyeCoreUtil.getLocalAddress();

        // the task runs at once, and its first run fetches stacks
        JStackPlusInitializer.getInstance().initEagleEye();
        String idle = awaitLine(5000, "stat-thread-stat [" + ip + ", stat-idle-, WAITING, java.lang.Object,wait,");
        assertTrue(idle.contains(" count=2 sum="));
        String busy = awaitLine(5000, "stat-thread-stat [" + ip + ", stat-busy-, RUNNABLE, ", "HostExample,busy,");
        assertTrue(busy.contains(" count=1 sum=") && !busy.endsWith(" sum=0"));

        // later runs within the cycle go without stacks, and count only the CPU since the last run
        ScheduleJStackPlusThreadStatistic.getInstance().run();
        awaitLine(1000, "stat-thread-stat [" + ip + ", stat-idle-, WAITING, ] count=2 sum=0");

        ConfigServer.pushConfig(props("enableJvmThreadStatistic", "false"), false);
        int lines = count(out(), "stat-thread-stat");
        ScheduleJStackPlusThreadStatistic.getInstance().run();
        assertEquals(lines, count(out(), "stat-thread-stat"));
    }
}
