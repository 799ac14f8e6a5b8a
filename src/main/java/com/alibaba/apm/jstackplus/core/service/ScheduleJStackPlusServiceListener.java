/*
 * Runs one service watch at a time, bounded by a deadline and a sample count, and merges stack
 * samples into one tree under a root node. updateService starts a watch only when none is running
 * and more than 10 s have passed since the previous deadline. While the watch runs,
 * checkTimeAndCountAndService tells whether a service should still be sampled, decreaseCount
 * spends the budget, and mergeStack folds samples into the root. Every 5 s, run checks whether the
 * deadline passed or the count ran out. If so, it stores the merged tree as one encoded record
 * when anything was merged, then resets so a new watch can start.
 */
package com.alibaba.apm.jstackplus.core.service;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.common.schedule.ScheduleTask;
import com.alibaba.apm.common.store.StoreServer;
import com.alibaba.apm.jstackplus.model.JStackPlusStack;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.jstackplus.utils.JStackPlusUtils;
import com.alibaba.apm.utils.EagleEyeCoreUtil;
import com.alibaba.apm.utils.EagleEyeEncoder;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScheduleJStackPlusServiceListener implements ScheduleTask {

    private static final ScheduleJStackPlusServiceListener INSTANCE = new ScheduleJStackPlusServiceListener();
    private ScheduleJStackPlusServiceListener() {

    }

    public static ScheduleJStackPlusServiceListener getInstance() {
        return INSTANCE;
    }

    private JStackPlusStack rootStack; // 服务 span 触发的栈合并

    /**
     * reset leaves this value in place, so the 10 s gap before the next watch is measured from the
     * old deadline.
     */
    private long watchTimeDeadline = 0;
    /**
     * This is the number of samples left; run ends the watch once it is 0 or below.
     */
    private volatile int watchCount = 0;
    private String watchService = "";
    private String watchUser = "";

    private AtomicBoolean isRunning = new AtomicBoolean(false);

    private final long SERVICE_WATCH_INTERVAL = 10*1000;

    public void updateService(int duration, int count, String service, String user) {
        long curTime = System.currentTimeMillis();
        // Example: a previous deadline of 100000 means a new watch is accepted only when curTime
        // exceeds 110000. The compareAndSet lets only one caller start a watch. A refusal for
        // either reason, gap or running watch, logs the same warning.
        if (curTime > watchTimeDeadline + SERVICE_WATCH_INTERVAL && isRunning.compareAndSet(false, true)) {
            watchService = service;
            watchUser = user;
            watchCount = count;
            // isRunning is already true while these fields are written. A concurrent check in that
            // gap still sees count 0 and the old deadline, and so returns false.
            rootStack = new JStackPlusStack("[$ServiceRoot]", curTime);
            // duration is in seconds and is multiplied in int arithmetic; 60 gives a deadline
            // 60000 ms ahead.
            watchTimeDeadline = curTime + duration * 1000;
            TraceLogger.info("JStack Plus Service Listener started.");
        } else {
            TraceLogger.warn("Skipped, JStack Plus last service has not finished: " + watchService);
        }
    }

    public boolean checkTimeAndCountAndService(String service) {
        return isRunning.get() && watchCount > 0 && System.currentTimeMillis() < watchTimeDeadline &&
                watchService.equals(service);
    }

    public void decreaseCount() {
        watchCount--;
    }

    public void mergeStack(JStackPlusStack stack) {
        if (stack == null) return;
        // Increase root node
        rootStack.increaseTimeAndCount(stack.getTotalTime(), 1);
        // Foreach and merge
        for (JStackPlusStack child : stack.getChildren().values()) {
            mergeStack(rootStack, child);
        }
    }

    /**
     * Nodes are matched by name. An unknown name has the incoming node passed to addChild with its
     * subtree, and nothing below it is visited. A known name adds the incoming time and snapshot
     * count, then recurses into the incoming children. Example: root holds A(10 ms, 1); merging
     * A(5 ms, 1) with child B gives A(15 ms, 2) with B under it.
     */
    public void mergeStack(JStackPlusStack parent, JStackPlusStack cur) {
        if (cur == null) return ;
        JStackPlusStack child = parent.getChild(cur.getName());
        if (child == null) {
            parent.addChild(cur);
        } else {
            child.increaseTimeAndCount(cur.getTotalTime(), cur.getSnapshotCount());
            for (JStackPlusStack stack : cur.getChildren().values()) {
                mergeStack(child, stack);
            }
        }
    }

    @Override
    public void run() throws Exception {
        if (!isRunning.get()) return;
        if (isOver()) {
            if (rootStack.getSnapshotCount() > 0) {
                output();
                TraceLogger.info("JStack Plus Service Listener merge snapshot as count: " + rootStack.getSnapshotCount());
            } else {
                TraceLogger.info("JStack Plus Service Listener catch none snapshot.");
            }
            // Reset runs whether or not anything was stored, so a watch with no samples still
            // frees the slot.
            reset();
        }
    }

    private boolean isOver() {
        // run is the only caller, so the end of a watch is noticed within one 5 s period.
        return System.currentTimeMillis() > watchTimeDeadline || watchCount <= 0;
    }

    private void output() {

        HashMap<String, Object> props = new HashMap<String, Object>(16);
        props.put("stt", JStackPlusConstant.SERVICE_TYPE_INDEX);
        // rt is the wall time from the start of the watch until output.
        props.put("rt", System.currentTimeMillis() - rootStack.getCreateTime());
        props.put("rootCost", rootStack.getTotalTime());
        props.put("sc", rootStack.getSnapshotCount());
        props.put("user", watchUser);
        props.put("ip", EagleEyeCoreUtil.getLocalAddress());

        // The tree is flattened in ORDER_BY_ALL_TIME order before being turned into one string.
        List<JStackPlusStack> stackList = JStackPlusUtils.transformStackAsList(rootStack, JStackPlusConstant.ORDER_BY_ALL_TIME);
        String stackStr = JStackPlusUtils.convert2StackStr(stackList);

        String result = EagleEyeEncoder.encodeDumpStr("ServiceSnapshot", watchService, stackStr, new Object[]{props});

        StoreServer.store(JStackPlusConstant.JSTACK_PLUS_SNAPSHOT_KEY, result);
    }


    private void reset() {
        TraceLogger.info("JStack Plus Service Listener finished, service: " + watchService);
        // Reset the information
        watchCount = 0;
        watchService = "";
        watchUser = "";
        rootStack = null;
        // isRunning is cleared last, so updateService cannot start a new watch before the old
        // fields are cleared.
        isRunning.compareAndSet(true, false);
    }

    @Override
    public long getIntervalWithMills() {
        return TimeUnit.SECONDS.toMillis(5L);
    }

}
