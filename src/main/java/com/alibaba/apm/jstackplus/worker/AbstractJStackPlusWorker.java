/*
 * Template for a sampling task run on a watcher's executor. run() samples on a fixed schedule
 * until the timeout, isOver() or a negative processThread() result stops it; it then reports the
 * total dump time, stores the collected tree and finally releases resources. Subclasses supply
 * isOver, processThread, storeStackTraceStat and extra release steps, and share the rootStat tree
 * that processThread builds and processResult reads. The base processThread returns -1, so a
 * subclass that does not override it stops at the first scheduled sample.
 */
package com.alibaba.apm.jstackplus.worker;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.jstackplus.model.StackTraceStat;
import com.alibaba.apm.jstackplus.observable.JStackPlusObservable;
import com.alibaba.apm.utils.EagleEyeCoreUtil;

import java.lang.management.ThreadMXBean;
import java.util.concurrent.ExecutorService;

/**
 * 抽象统计线程，实现统计线程的基本操作，包括初始化，启动等，同时利用模板方法模式，开放某些接口，支持子类实现自行定制.<br/>
 *
 * <p>线程快照数据收集步骤:<br/>
 * <p>1. 启动统计线程，由线程池启动，直接执行run()方法<br/>
 * <p>2. 轮询直到没有可用线程快照<br/>
 * <p>3. 存储线程快照数据，数据formatter化<br/>
 * <p>4. 释放资源，包括本地统计树，以及相应watcher持有的共享资源
 *
 */
public abstract class AbstractJStackPlusWorker implements Runnable {
    /**
     * 系统监控类
     */
    protected static final ThreadMXBean threadMXBean = EagleEyeCoreUtil.getThreadMXBean();
    /**
     * 首次dump前的延迟时间
     */
    private static final int INITIAL_STACK_TRACE_DELAY_MILLIS = 1;
    /**
     * 线程池，用于异步执行dump任务
     */
    private ExecutorService executor;
    /**
     * dump任务超时的时间
     */
    private int timeoutMills;
    /**
     * dump任务的间隔时间
     */
    protected int intervalMillis;
    /**
     * dump任务处理类型
     */
    protected int type = -1;
    /**
     * dump任务的起始时间
     */
    private long startTime;
    /**
     * 下一次dump时间
     */
    private long nextSnapshotTime;
    /**
     * 统计树
     */
    protected StackTraceStat rootStat;
    /**
     * 是否执行超时
     */
    protected boolean isTimeout;
    /**
     * 当前线程id
     */
    protected long currentThreadId;
    /**
     * Milliseconds from entering run() to the end of the sampling loop; it is set before
     * processResult so storeStackTraceStat can read it.
     */
    protected long listenSpan;

    public AbstractJStackPlusWorker(int type, ExecutorService executor, int timeoutMills, int intervalMillis) {
        this.type = type;
        this.executor = executor;
        this.timeoutMills = timeoutMills;
        this.intervalMillis = intervalMillis;
        // The timeout is measured from construction, so time spent queued in the executor counts
        // against timeoutMills.
        startTime = System.currentTimeMillis();
        nextSnapshotTime = startTime + INITIAL_STACK_TRACE_DELAY_MILLIS;
    }

    /**
     * 启动线程
     */
    public void start() {
        executor.execute(this);
    }

    /**
     * 线程执行的核心方法<br/>
     * 1. 轮询等待直到可用线程快照<br/>
     * 2. 线程处理结束后，释放相应资源<br/>
     */
    @Override
    public void run() {
        long totalFetchTime = 0;
        try {
            currentThreadId = Thread.currentThread().getId();
            long start = System.currentTimeMillis();
            while (true) {
                long now0 = System.currentTimeMillis();
                if (now0 - startTime >= timeoutMills) {
                    // 超时退出，该任务已经执行了很长时间
                    isTimeout = true;
                    break;
                }
                /**
                 * 采样点存在微小误差，这里需要矫正采样点时间，降低采样误差
                 */
                long diff = nextSnapshotTime - now0;
                // Sleeps until the scheduled time and re-enters the loop so the timeout is checked
                // again; a wait of 1 ms or less samples at once.
                if (diff > 1) {
                    try {
                        Thread.sleep(diff);
                        continue;
                    } catch (InterruptedException ignored) {
                        // 异常发生之后继续计算下一次定时采样
                        continue;
                    }
                }
                if (isOver()) {
                    // 退出采样，原因有两个，一是服务调用结束，二是达到最大采样次数
                    break;
                }
                //1. 执行单次线程堆栈dump动作
                long fetchTime = processThread();
                // A negative result ends sampling without setting isTimeout; the results collected
                // so far are still stored.
                if (fetchTime < 0L) {
                    // 线程消失
                    break;
                }
                totalFetchTime += fetchTime;
                //2. 下一次定时器触发的时间
                updateNextSnapshotTime();
            }
            listenSpan = System.currentTimeMillis() - start;
            // Observers get the sum of the per-sample dump times, not the wall-clock span.
            JStackPlusObservable.getSingleton().notifyObservers(type, totalFetchTime);
            /*
             * 存储线程状态树
             */
            processResult();
        } catch (Throwable throwable) {
            TraceLogger.warn("exception in running AbstractJStackPlusWorker", throwable);
        } finally {
            try {
                // The pause runs even after an exception, so releaseResource, and with it the
                // subclasses' watcher release, happens about a second after sampling ends.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            /*
             * 释放资源，包括handler与锁等共享资源
             */
            releaseResource();
        }
    }

    public boolean isOver() {
        return false;
    }

    public long processThread() {
        return -1L;
    }

    public void releaseResource() {
        rootStat = null;
    }

    /**
     * 线程快照统计树存储过程，存储模式及内容，由子类实现
     *
     * @param rootStat 统计树根节点
     */
    public void storeStackTraceStat(StackTraceStat rootStat) {

    }

    /**
     * 更新下一次定时任务的时间，特殊情况，可能更新的时间为当前时间以前，需要循环更新
     *
     */
    private void updateNextSnapshotTime() {
        long now = System.currentTimeMillis();
        do {
            // Advances in whole intervals past now, skipping missed slots instead of sampling in a
            // burst: with next 1000, interval 100 and now 1250 it goes to 1100, then 1200, then
            // 1300.
            nextSnapshotTime = nextSnapshotTime + intervalMillis;
        } while (now >= nextSnapshotTime);
    }

    /**
     * 任务结束阶段，首先，依据根节点对象判断是否需要执行后续存储，如果rootStat为空对象，则直接抛弃，否则进行树存储
     */
    public void processResult() {
        StackTraceStat root = rootStat;
        // Null when no sample reached the tree, for example when every thread was filtered out;
        // then nothing is stored.
        if (root == null) {
            return;
        }
        storeStackTraceStat(root);
    }

}
