package com.alibaba.apm.jstackplus.observable;

import com.alibaba.apm.jstackplus.JStackPlusInitializer;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.alibaba.apm.jstackplus.HostDriver.capture;
import static org.junit.Assert.*;

public class JStackPlusObservableTest {

    @Test
    public void observersHearOfEachFetch() throws Exception {
        capture();
        final List<String> updates = Collections.synchronizedList(new ArrayList<String>());
        JStackPlusObserver observer = new JStackPlusObserver() {
            @Override
            public void update(int snapshotType, long fetchTime) {
                updates.add(snapshotType + (fetchTime >= 0 ? "" : " with a negative time"));
            }
        };
        assertFalse(JStackPlusObservable.getSingleton().registObserver(null));
        assertTrue(JStackPlusObservable.getSingleton().registObserver(observer));

        // the thread statistic runs at once and fetches stacks
        JStackPlusInitializer.getInstance().initEagleEye();
        long deadline = System.currentTimeMillis() + 5000;
        while (updates.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50L);
        }
        assertEquals(Collections.singletonList("1"), updates);

        assertTrue(JStackPlusObservable.getSingleton().removeObserver(observer));
        assertFalse(JStackPlusObservable.getSingleton().removeObserver(observer));
    }
}
