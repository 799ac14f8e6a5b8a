package com.alibaba.apm.jstackplus.core.interaction;

import com.alibaba.apm.common.config.ConfigServer;
import com.alibaba.apm.example.HostExample;
import com.alibaba.apm.jstackplus.JStackPlusInitializer;
import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import com.alibaba.apm.jstackplus.watcher.SlowInteractionWatcher;
import com.alibaba.apm.jstackplus.watcher.VerySlowInteractionWatcher;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReferenceArray;

import static com.alibaba.apm.jstackplus.HostDriver.*;
import static org.junit.Assert.*;

public class ScheduleJStackPlusSlowInteractionFinderTest {

    @BeforeClass
    public static void init() {
        capture();
        JStackPlusInitializer.getInstance().initEagleEye();
    }

    @Test
    public void slowRequestIsStoredWithItsStackTree() throws Exception {
        ConfigServer.pushConfig(props("enableThreadProfiler", "true", "threadProfilerSlowInteractionRt", "300"), false);
        serve("http-exec-1", "http://shop/cart", 800).join();
        String line = awaitLine(5000, "jstack-plus InteractionSnapshot|", "|http://shop/cart|");
        assertTrue(line.contains(BUSY));
        assertTrue(line.contains("\"rc\":\"00\""));
        assertTrue(line.contains("\"tn\":\"http-exec-\""));
        assertTrue(line.contains("\"stt\":3"));
        // a service that the EagleEye rules leave out is not watched
        serve("http-exec-2", "shop.cart", 800).join();
        Thread.sleep(1500L);
        assertFalse(out().contains("|shop.cart|"));
    }

    @Test
    public void requestPastFiveSecondsGoesToTheVerySlowWatcher() throws Exception {
        ConfigServer.pushConfig(props("enableThreadProfiler", "true", "threadProfilerSlowInteractionRt", "9000"), false);
        Thread request = serve("http-exec-3", "http://shop/pay", 5600);
        Thread.sleep(5300L);
        assertEquals(0, VerySlowInteractionWatcher.getInstance().getAvailResourceCount());
        assertEquals(3, SlowInteractionWatcher.getInstance().getAvailResourceCount());
        request.join();
        String line = awaitLine(5000, "jstack-plus InteractionSnapshot|", "|http://shop/pay|");
        assertTrue(line.contains(BUSY));
    }

    @Test
    public void pooledThreadWhoseSlotWasFreedAfterADayIsScannedAgain() throws Exception {
        ConfigServer.pushConfig(props("enableThreadProfiler", "true", "threadProfilerSlowInteractionRt", "300"), false);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        long threadId = pool.submit(request("http://shop/list", 10L)).get();
        AtomicReferenceArray<JStackPlusRecorder> recorders = JStackPlusInteractionInterceptor.getInstance().getRecorderArray();
        Field startTime = JStackPlusRecorder.class.getDeclaredField("startTime");
        startTime.setAccessible(true);
        for (int i = 0; i < recorders.length(); i++) {
            if (recorders.get(i) != null && recorders.get(i).getThreadId() == threadId) {
                startTime.setLong(recorders.get(i), System.currentTimeMillis() - 2L * 24 * 3600 * 1000);
            }
        }
        // the finder frees the day-old slot, then the same thread serves a slow request
        Thread.sleep(300L);
        pool.submit(request("http://shop/order", 800L)).get();
        pool.shutdown();
        assertTrue(awaitLine(5000, "jstack-plus InteractionSnapshot|", "|http://shop/order|").contains(BUSY));
    }

    private static Callable<Long> request(final String service, final long millis) {
        return new Callable<Long>() {
            @Override
            public Long call() {
                HostExample.serve(service, millis);
                return Thread.currentThread().getId();
            }
        };
    }
}
