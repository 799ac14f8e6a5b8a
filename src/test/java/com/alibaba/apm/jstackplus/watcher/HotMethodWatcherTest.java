package com.alibaba.apm.jstackplus.watcher;

import com.alibaba.apm.common.config.ConfigServer;
import com.alibaba.apm.jstackplus.JStackPlusInitializer;
import com.alibaba.apm.utils.EagleEyeCoreUtil;
import org.junit.Test;

import static com.alibaba.apm.jstackplus.HostDriver.*;
import static org.junit.Assert.*;

public class HotMethodWatcherTest {

    private static void watch(long epochSeconds, String ip) {
        ConfigServer.pushConfig(props("threadProfilerGlobalStatSnapshotWatch",
                epochSeconds + "|" + ip + "|5|ops"), false);
    }

    @Test
    public void watchCommandStoresTheRunnableStacks() throws Exception {
        capture();
        JStackPlusInitializer.getInstance().initEagleEye();
        String ip = EagleEyeCoreUtil.getLocalAddress();
        serve("http-exec-1", "http://shop/cart", 3000);

        watch(nowSeconds() - 120, ip);
        watch(nowSeconds(), ip + "1");
        assertTrue(err().contains("HotMethodWatcher timestamp is expired"));
        assertTrue(err().contains("HotMethodWatcher ip not match, local is:" + ip));
        assertEquals(1, HotMethodWatcher.getInstance().getAvailResourceCount());

        watch(nowSeconds(), ip);
        String line = awaitLine(5000, "jstack-plus HotMethodSnapshot|||");
        assertTrue(line.contains(BUSY));
        assertTrue(line.contains("\"user\":\"ops\""));
        assertTrue(line.contains("\"stt\":0"));
        // threads that wait are left out
        assertFalse(line.contains("\"mn\":\"sleep\""));
    }
}
