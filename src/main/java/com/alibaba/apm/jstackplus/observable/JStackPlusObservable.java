/*
 * Keeps one process-wide observer list and forwards a snapshot type and fetch time to each
 * observer in registration order.
 */
package com.alibaba.apm.jstackplus.observable;

import java.util.ArrayList;
import java.util.List;

public class JStackPlusObservable {

    private static final JStackPlusObservable SINGLETON = new JStackPlusObservable();

    private JStackPlusObservable() {
    }

    public static JStackPlusObservable getSingleton() {
        return SINGLETON;
    }

    private List<JStackPlusObserver> observers = new ArrayList<JStackPlusObserver>();


    /**
     * A null observer is refused with false, but duplicates are accepted and will be notified
     * twice.
     */
    public boolean registObserver(JStackPlusObserver observer) {
        if(observer != null) {
            observers.add(observer);
            return true;
        }

        return false;
    }

    /**
     * Removes only the first entry equal to the argument.
     */
    public boolean removeObserver(JStackPlusObserver observer) {
        int i = observers.indexOf(observer);
        if (i < 0) {
            return false;
        }
        observers.remove(i);
        return true;
    }

    public void notifyObservers(int snapshotType, long fetchTime) {
        for(JStackPlusObserver observer : observers) {
            if(observer != null) {
                observer.update(snapshotType, fetchTime);
            }
        }
    }
}
