package com.alibaba.apm.jstackplus.core.interaction;

import com.alibaba.apm.common.config.ConfigServer;
import com.alibaba.apm.jstackplus.JStackPlusInitializer;
import com.alibaba.apm.jstackplus.watcher.SlowInteractionWatcher;
import com.alibaba.apm.jstackplus.watcher.VerySlowInteractionWatcher;
import org.junit.BeforeClass;
import org.junit.Test;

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
}
