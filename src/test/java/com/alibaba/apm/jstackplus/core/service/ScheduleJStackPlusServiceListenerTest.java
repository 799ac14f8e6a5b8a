package com.alibaba.apm.jstackplus.core.service;

import com.alibaba.apm.common.config.ConfigServer;
import com.alibaba.apm.jstackplus.JStackPlusInitializer;
import org.junit.Test;

import static com.alibaba.apm.jstackplus.HostDriver.*;
import static org.junit.Assert.*;

public class ScheduleJStackPlusServiceListenerTest {

    @Test
    public void requestsOfTheWatchedServiceAreMergedIntoOneRecord() throws Exception {
        capture();
        JStackPlusInitializer.getInstance().initEagleEye();
        ConfigServer.pushConfig(props("enableThreadProfiler", "true",
                "threadProfilerServiceWatch", nowSeconds() + "|all|4|5|http://shop/cart|ops"), false);

        serve("http-exec-1", "http://shop/cart", 300).join();
        // the watcher's one slot is held a second after the request
        Thread.sleep(1300L);
        serve("http-exec-2", "http://shop/cart", 300).join();
        serve("http-exec-3", "http://shop/pay", 300).join();

        String line = awaitLine(12000, "jstack-plus ServiceSnapshot||http://shop/cart|");
        assertTrue(line.contains("HostExample,busy,"));
        assertTrue(line.contains("\"sc\":2"));
        assertTrue(line.contains("\"user\":\"ops\""));
        assertEquals(1, count(out(), "ServiceSnapshot"));
    }
}
