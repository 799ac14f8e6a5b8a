package com.alibaba.apm.jstackplus.config;

import com.alibaba.apm.common.config.ConfigServer;
import com.alibaba.apm.jstackplus.JStackPlusInitializer;
import com.alibaba.apm.jstackplus.core.service.ScheduleJStackPlusServiceListener;
import com.alibaba.apm.utils.EagleEyeCoreUtil;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import static com.alibaba.apm.jstackplus.HostDriver.*;
import static org.junit.Assert.*;

public class JStackPlusConfigHandlerTest {

    @BeforeClass
    public static void init() {
        capture();
        JStackPlusInitializer.getInstance().initEagleEye();
    }

    @Before
    public void plainKeys() {
        JStackPlusConfig.setUnderEagleEyeEnvironment(true);
    }

    @Test
    public void appKeysAndGlobalKeysTakeEffectOnlyInTheirOwnPush() {
        String[] app = {"enableThreadProfiler", "true", "enableThreadStackRecorder", "false",
                "enableJvmThreadStatistic", "false", "enableRecordParams", "true",
                "threadProfilerRecordGlobalStackCycle", "7", "threadProfilerSlowInteractionRt", "300",
                "threadProfilerInteractionSamplingInterval", "20", "threadProfilerAnomalyThreadCount", "50"};
        String[] global = {"enableGlobalThreadProfiler", "false", "enableGlobalThreadStackRecorder", "false"};

        int[] before = {JStackPlusConfig.getRecordGlobalStackCycle(), JStackPlusConfig.getSlowInteractionRt(),
                JStackPlusConfig.getInteractionSamplingInterval(), JStackPlusConfig.getAnomalyThreadCount()};
        ConfigServer.pushConfig(props(app), true);
        ConfigServer.pushConfig(props(global), false);
        assertFalse(JStackPlusConfig.isEnableThreadProfiler());
        assertTrue(JStackPlusConfig.isEnableThreadStackRecorder());
        assertTrue(JStackPlusConfig.isEnableJvmThreadStatistic());
        assertFalse(JStackPlusConfig.isEnableRecordParams());
        assertArrayEquals(before, new int[]{JStackPlusConfig.getRecordGlobalStackCycle(),
                JStackPlusConfig.getSlowInteractionRt(), JStackPlusConfig.getInteractionSamplingInterval(),
                JStackPlusConfig.getAnomalyThreadCount()});
        assertTrue(JStackPlusConfig.isEnableGlobalThreadProfiler());
        assertTrue(JStackPlusConfig.isEnableGlobalThreadStackRecorder());

        ConfigServer.pushConfig(props(app), false);
        ConfigServer.pushConfig(props(global), true);
        assertTrue(JStackPlusConfig.isEnableThreadProfiler());
        assertFalse(JStackPlusConfig.isEnableThreadStackRecorder());
        assertFalse(JStackPlusConfig.isEnableJvmThreadStatistic());
        assertTrue(JStackPlusConfig.isEnableRecordParams());
        assertEquals(7, JStackPlusConfig.getRecordGlobalStackCycle());
        assertEquals(300, JStackPlusConfig.getSlowInteractionRt());
        assertEquals(20, JStackPlusConfig.getInteractionSamplingInterval());
        assertEquals(50, JStackPlusConfig.getAnomalyThreadCount());
        assertFalse(JStackPlusConfig.isEnableGlobalThreadProfiler());
        assertFalse(JStackPlusConfig.isEnableGlobalThreadStackRecorder());
    }

    @Test
    public void prefixedKeysAreReadOnlyOutsideTheEagleEyeEnvironment() {
        JStackPlusConfig.setUnderEagleEyeEnvironment(false);
        ConfigServer.pushConfig(props("threadProfilerSlowInteractionRt", "400"), false);
        assertNotEquals(400, JStackPlusConfig.getSlowInteractionRt());
        ConfigServer.pushConfig(props("profiler.tprof.threadProfilerSlowInteractionRt", "400"), false);
        assertEquals(400, JStackPlusConfig.getSlowInteractionRt());

        JStackPlusConfig.setUnderEagleEyeEnvironment(true);
        ConfigServer.pushConfig(props("profiler.tprof.threadProfilerSlowInteractionRt", "500"), false);
        assertEquals(400, JStackPlusConfig.getSlowInteractionRt());
    }

    @Test
    public void badValuesAreRejectedAsTheSettersSay() {
        ConfigServer.pushConfig(props("threadProfilerSlowInteractionRt", "5",
                "threadProfilerInteractionSamplingInterval", "1", "threadProfilerAnomalyThreadCount", "1",
                "threadProfilerRecordGlobalStackCycle", "1"), false);
        ConfigServer.pushConfig(props("threadProfilerSlowInteractionRt", "4",
                "threadProfilerInteractionSamplingInterval", "0", "threadProfilerAnomalyThreadCount", "-1",
                "threadProfilerRecordGlobalStackCycle", "x"), false);
        assertEquals(5, JStackPlusConfig.getSlowInteractionRt());
        assertEquals(1, JStackPlusConfig.getInteractionSamplingInterval());
        assertEquals(1, JStackPlusConfig.getAnomalyThreadCount());
        assertEquals(1, JStackPlusConfig.getRecordGlobalStackCycle());
    }

    @Test
    public void serviceListsSplitOnPipesAndABlankValueClearsThem() {
        ConfigServer.pushConfig(props("threadProfilerCoreServiceSet", "a|b",
                "threadProfilerIgnoredServiceSet", "c| d"), false);
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), JStackPlusConfig.getCoreServiceSet());
        assertEquals(new HashSet<String>(Arrays.asList("c", " d")), JStackPlusConfig.getIgnoredServiceSet());

        ConfigServer.pushConfig(props("threadProfilerCoreServiceSet", " ", "threadProfilerIgnoredServiceSet", ""),
                false);
        assertTrue(JStackPlusConfig.getCoreServiceSet().isEmpty());
        assertTrue(JStackPlusConfig.getIgnoredServiceSet().isEmpty());
    }

    @Test
    public void serviceWatchRefusesMalformedCommands() {
        String ip = EagleEyeCoreUtil.getLocalAddress();
        long now = nowSeconds();
        String[] refused = {now + "|all|5|5|svc", (now - 120) + "|all|5|5|svc|ops",
                now + "|" + ip + "x,10.0.0.1|5|5|svc|ops", now + "|all|5|5| |ops"};
        for (String command : refused) {
            ConfigServer.pushConfig(props("threadProfilerServiceWatch", command), false);
        }
        ConfigServer.pushConfig(props("threadProfilerServiceWatch", now + "|all|5|5|svc|ops"), true);
        assertTrue(err().contains("ServiceWatcher argument length is not 6"));
        assertTrue(err().contains("ServiceWatcher timestamp is expired"));
        assertTrue(err().contains("ServiceWatcher ip not match, local is: " + ip));
        assertTrue(err().contains("ServiceWatcher receive an blank service"));
        assertFalse(ScheduleJStackPlusServiceListener.getInstance().checkTimeAndCountAndService("svc"));

        ConfigServer.pushConfig(props("threadProfilerServiceWatch", now + "|x," + ip + "|5|5|svc|ops"), false);
        assertTrue(ScheduleJStackPlusServiceListener.getInstance().checkTimeAndCountAndService("svc"));
    }
}
