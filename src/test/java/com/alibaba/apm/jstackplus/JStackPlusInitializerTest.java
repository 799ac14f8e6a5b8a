package com.alibaba.apm.jstackplus;

import com.alibaba.apm.common.config.ConfigServer;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.core.interaction.JStackPlusInteractionInterceptor;
import com.alibaba.apm.jstackplus.watcher.HotMethodWatcher;
import org.junit.Test;

import java.util.concurrent.RejectedExecutionException;

import static com.alibaba.apm.jstackplus.HostDriver.*;
import static org.junit.Assert.*;

public class JStackPlusInitializerTest {

    @Test
    public void bothEntryPointsRegisterOnceAndShutdownUnregisters() throws Exception {
        capture();
        JStackPlusInitializer.getInstance().initEagleEye();
        JStackPlusInitializer.getInstance().initARMS();
        assertEquals(1, count(err(), "JStack Plus ConfigHandler registered"));
        assertEquals(1, count(err(), "JStack Plus Interceptor registered"));
        assertEquals(1, count(err(), "JStack Plus Scheduler started"));

        // the last entry point's flag stays: prefixed key names
        ConfigServer.pushConfig(props("profiler.tprof.enableThreadProfiler", "true"), false);
        assertTrue(JStackPlusConfig.isEnableThreadProfiler());
        assertEquals(1, count(err(), "enableThreadProfiler receive value: true"));
        serve("http-exec-1", "http://shop/cart", 10).join();
        assertEquals(1, JStackPlusInteractionInterceptor.getInstance().getUsedRecordSize().get());

        JStackPlusInitializer.getInstance().shutdown();
        ConfigServer.pushConfig(props("profiler.tprof.enableThreadProfiler", "false"), false);
        assertTrue(JStackPlusConfig.isEnableThreadProfiler());
        serve("http-exec-2", "http://shop/cart", 10).join();
        assertEquals(1, JStackPlusInteractionInterceptor.getInstance().getUsedRecordSize().get());
        try {
            HotMethodWatcher.getInstance().requestWatch(1, "ops");
            fail("the watcher's pool is still running");
        } catch (RejectedExecutionException expected) {
        }
    }
}
