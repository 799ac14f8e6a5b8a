/*
 * Callback told a snapshot type code and its fetch time.
 */
package com.alibaba.apm.jstackplus.observable;

public interface JStackPlusObserver {
    void update(int snapshotType, long fetchTime);
}
