package com.alibaba.apm.jstackplus.watcher;

import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import org.junit.Test;

import static org.junit.Assert.*;

public class AbstractInteractionWatcherTest {

    private static JStackPlusRecorder recorder(String service) {
        return new JStackPlusRecorder(Thread.currentThread().getId(), "http-exec-1",
                new SpanContext("t1", service, 0));
    }

    @Test
    public void slotsAreTakenAndGivenBackOneForOne() {
        VerySlowInteractionWatcher watcher = VerySlowInteractionWatcher.getInstance();
        assertTrue(watcher.requestResource());
        assertFalse(watcher.requestResource());
        assertEquals(0, watcher.getAvailResourceCount());
        watcher.releaseResource();
        assertEquals(1, watcher.getAvailResourceCount());
    }

    @Test
    public void refusedWatchKeepsNoSlot() {
        SlowInteractionWatcher watcher = SlowInteractionWatcher.getInstance();
        int slots = watcher.getAvailResourceCount();
        JStackPlusRecorder watched = recorder("http://shop/cart");
        watched.isWatch().set(true);
        assertFalse(watcher.requestWatch(watched, 3));
        assertFalse(watcher.requestWatch(recorder("cart"), 3));
        assertEquals(slots, watcher.getAvailResourceCount());
    }
}
