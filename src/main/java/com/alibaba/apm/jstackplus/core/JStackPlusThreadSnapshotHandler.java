/*
 * Takes a snapshot of every live thread through the platform ThreadMXBean, groups threads by the
 * name group from convert2ThreadNameGroup and by state, and sums each group's thread count and the
 * CPU time used since the previous baseline. fetchThreadSnapshotList runs the steps in order: it
 * reads CPU times and their deltas against the static baseline map, reads thread infos with or
 * without stacks, folds each stack into a per-group frame tree, then serializes the trees to
 * strings and sorts. The baseline map is shared by all callers and replaced only when a caller
 * asks, so a caller passing false sees deltas since the last caller that passed true. When the
 * stack recorder and single-snapshot output switches are on, the sorted list is also stored
 * together with a deadlock description.
 */
package com.alibaba.apm.jstackplus.core;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.common.store.StoreServer;
import com.alibaba.apm.common.utils.CommonUtil;
import com.alibaba.apm.common.utils.EagleEyeCoreUtil;
import com.alibaba.apm.common.utils.EagleEyeEncoder;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.StackTraceStat;
import com.alibaba.apm.jstackplus.model.ThreadSnapshot;
import com.alibaba.apm.jstackplus.observable.JStackPlusObservable;
import com.alibaba.apm.jstackplus.utils.JStackPlusUtils;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JStackPlusThreadSnapshotHandler {
    private static final JStackPlusThreadSnapshotHandler INSTANCE = new JStackPlusThreadSnapshotHandler();

    private JStackPlusThreadSnapshotHandler() {
    }

    public static JStackPlusThreadSnapshotHandler getInstance() {
        return INSTANCE;
    }

    private static ThreadMXBean threadMXBean = EagleEyeCoreUtil.getThreadMXBean();
    /**
     * Baseline of cumulative CPU nanoseconds per thread id, taken from the last call that passed
     * updateCpuTimeMap as true.
     */
    private static Map<Long, Long> threadCpuTimeMap = new HashMap<Long, Long>();

    /**
     * 1) 获取所有线程信息，是否带栈信息，根据传入的fetchStack参数决定；
     * 2) 把当前获取到的时间存入到Map里;
     * 3) 把新得到的Map与原来的做差，获得差值；
     * 4) 通过差值，处理所有线程信息;
     * 5) 记录死锁信息;
     */
    public List<ThreadSnapshot> fetchThreadSnapshotList(boolean updateCpuTimeMap, boolean fetchStack) {
        if (threadMXBean == null) {
            // This return is outside the try block, so the finally block does not run and the
            // baseline is left unchanged.
            return null;
        }
        // Filled by calcCpuTimeMap; it becomes the next baseline only in the finally block.
        Map<Long, Long> newThreadCpuTimeMap = new HashMap<Long, Long>(1024);

        long start = System.currentTimeMillis();
        List<ThreadSnapshot> snapshotList = null;
        try {
            // 获取所有ThreadId
            long[] ids;
            if ((ids = threadMXBean.getAllThreadIds()) == null) {
                TraceLogger.warn("JStack Plus get thread ids failed.");
                return null;
            }

            // 计算差值
            Map<Long, Long> costCpuTimeMap = calcCpuTimeMap(newThreadCpuTimeMap, ids);

            // 不一定每次都带stack信息
            ThreadInfo[] infos;
            if ((infos = getThreadInfos(ids, fetchStack)) == null) {
                TraceLogger.warn("JStack Plus get thread infos failed.");
                return null;
            }

            // 处理threadInfo
            Map<String, ThreadSnapshot> snapshotMap = processThreadInfos(infos, costCpuTimeMap);

            // map转list,并按照数量排序
            snapshotList = convertSnapshotList(snapshotMap);

            // 输出详细信息
            if (JStackPlusConfig.isEnableThreadStackRecorder() && JStackPlusConfig.isEnableGlobalThreadStackRecorder()
                    && JStackPlusConfig.isEnableThreadSingleSnapshotOutput()) {
                // 死锁探测
                String deadlockDesc = deadlockDetect();

                // 输出
                outputSnapshotList(snapshotList, deadlockDesc);
            }
        } catch (Throwable t) {
            TraceLogger.warn("JStack Plus fetch thread snapshot failed.", t);
            // snapshotList is still null here unless the failure came during output, in which case
            // the already sorted list is returned.
            return snapshotList;
        } finally {
            if (updateCpuTimeMap) {
                // Runs on every path inside the try block, including the null returns; after a
                // failed id read the baseline becomes the empty map, and the next deltas then
                // equal whole cumulative CPU times.
                threadCpuTimeMap = newThreadCpuTimeMap;
            }
            TraceLogger.warn("JStack Plus fetch thread snapshot cost " + (System.currentTimeMillis() - start) + "ms");
        }

        return snapshotList;
    }

    private Map<Long, Long> calcCpuTimeMap(Map<Long, Long> newThreadCpuTimeMap, long[] ids) {
        Map<Long, Long> costCpuTimeMap = new HashMap<Long, Long>(1024);
        for (long id : ids) {
            long newCpuTime = threadMXBean.getThreadCpuTime(id);
            newThreadCpuTimeMap.put(id, newCpuTime);

            long oldCpuTime = JStackPlusUtils.getDefault(threadCpuTimeMap, id, 0L);
            // getThreadCpuTime gives -1 for a dead thread or when CPU timing is off, so such
            // readings and any drop clamp to 0. For example, old 300 and new 500 give 200, and an
            // id missing from the baseline has 0 as its old value, so its whole CPU time counts.
            long costCpuTime = (newCpuTime > oldCpuTime ? newCpuTime - oldCpuTime : 0L);
            costCpuTimeMap.put(id, costCpuTime);
        }

        return costCpuTimeMap;
    }

    private ThreadInfo[] getThreadInfos(long[] ids, boolean fetchStack) {
        if (JStackPlusConfig.isEnableThreadStackRecorder() && JStackPlusConfig.isEnableGlobalThreadStackRecorder() &&
                fetchStack) {
            long start = System.currentTimeMillis();
            // Reads up to 256 frames per thread, the same cap processThreadSingleThreadInfo
            // applies, and passes the elapsed milliseconds to the observers.
            ThreadInfo[] infos = threadMXBean.getThreadInfo(ids, 256);
            long cost = System.currentTimeMillis() - start;
            JStackPlusObservable.getSingleton().notifyObservers(0, cost);
            return infos;
        } else {
            // Depth 0 returns empty stack traces, so only counts and CPU time are aggregated.
            return threadMXBean.getThreadInfo(ids, 0);
        }
    }

    private Map<String, ThreadSnapshot> processThreadInfos(ThreadInfo[] infos, Map<Long, Long> costCpuTimeMap) {
        Map<String, ThreadSnapshot> snapshotMap = new HashMap<String, ThreadSnapshot>(64);

        for (ThreadInfo info : infos) {
            // getThreadInfo leaves a null element for a thread that ended after the id list was
            // read.
            if (info != null) {
                long costCpuTime = JStackPlusUtils.getDefault(costCpuTimeMap, info.getThreadId(), 0L);
                processThreadSingleThreadInfo(snapshotMap, info, costCpuTime);
            }
        }
        return snapshotMap;
    }

    /**
     * 处理单条ThreadInfo
     */
    public static void processThreadSingleThreadInfo(Map<String, ThreadSnapshot> snapshotMap, ThreadInfo threadInfo, long cpuTime) {
        String threadNameGroup = CommonUtil.convert2ThreadNameGroup(threadInfo.getThreadName());
        Thread.State threadState = threadInfo.getThreadState();
        // For example, a name group "pool" in state RUNNABLE gives the key "pool|RUNNABLE", which
        // is also the name of the group's root stat.
        String threadKey = threadNameGroup + "|" + threadState.toString();

        StackTraceStat parent;

        ThreadSnapshot snapshot = snapshotMap.get(threadKey);
        // The first thread of a key creates the snapshot with count 1 and its own CPU time; later
        // threads add to both and reuse the root stat.
        if (snapshot == null) {
            parent = new StackTraceStat(1, threadKey);
            snapshot = new ThreadSnapshot(threadNameGroup, threadState.toString(), 1L, cpuTime, parent);
            snapshotMap.put(threadKey, snapshot);
        } else {
            snapshot.incrementCount();
            snapshot.incrementCpu(cpuTime);
            parent = snapshot.getStat();
        }

        StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        int len = stackTrace.length < 256 ? stackTrace.length : 256;
        for (int i = 0; i < len; i++) {
            // Each call returns the stat for this frame under parent, so the frames form one path
            // down the tree, taken in the order getStackTrace returns them, top frame first.
            parent = JStackPlusUtils.processStackTraceElement(parent, stackTrace[i], threadState, 1, 0L);
        }

    }

    private List<ThreadSnapshot> convertSnapshotList(Map<String, ThreadSnapshot> snapshotMap) {
        List<ThreadSnapshot> snapshotList = new ArrayList<ThreadSnapshot>(snapshotMap.values());
        for (ThreadSnapshot s : snapshotList) {
            List<StackTraceStat> stackTraceStatList = JStackPlusUtils.transformStatsAsList(s.getStat(), 0);
            s.setStackTrace(convert2StackTrace(stackTraceStatList));
        }
        // Ordered by ThreadSnapshot's own compareTo.
        Collections.sort(snapshotList);
        return snapshotList;
    }

    /**
     * Writes each stat as class,method,line,allTime,parentId,currentId and joins the stats with
     * ";"; a null list gives an empty string.
     */
    private static String convert2StackTrace(List<StackTraceStat> stackTraceStatList) {
        if (stackTraceStatList == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder(4096);
        for (StackTraceStat stat : stackTraceStatList) {
            sb.append(stat.getClassName()).append(",")
                    .append(stat.getMethodName()).append(",")
                    .append(stat.getLineNumber()).append(",")
                    .append(stat.getAllTime()).append(",")
                    .append(stat.getParentId()).append(",")
                    .append(stat.getCurrentId()).append(";");
        }

        // remove last ";"
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * 仅在发现死锁时才获取死锁线程的详细信息（含锁信息）
     */
    private String deadlockDetect() {
        StringBuilder sb = new StringBuilder(1024);
        try {
            long[] deadlockThreadIds = threadMXBean.findDeadlockedThreads();
            // findDeadlockedThreads returns null when no threads are deadlocked, which yields an
            // empty description.
            if (deadlockThreadIds == null) {
                return sb.toString();
            }
            ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(deadlockThreadIds, true, true);
            for (ThreadInfo threadInfo : threadInfos) {
                // Each thread's dump is kept on one line by replacing line breaks with the same
                // control character, and two of them end each thread.
                sb.append(threadInfo.toString().trim().replace('\n', (char) 18)).append((char) 18).append((char) 18);
            }
        } catch (Throwable t) {
            TraceLogger.warn("find dead lock failed.", t);
        }
        // Double quotes are removed from the whole description, including thread names.
        return sb.toString().replaceAll("\"", "");
    }

    private void outputSnapshotList(List<ThreadSnapshot> snapshotList, String deadlockDesc) {
        // Holds the live thread count, an stt of 1, the host address, the process id and the
        // deadlock text.
        HashMap<String, Object> props = new HashMap<String, Object>(8);
        props.put("atc", threadMXBean.getThreadCount());
        props.put("stt", 1);
        props.put("ip", EagleEyeCoreUtil.getLocalAddress());
        props.put("pid", EagleEyeCoreUtil.getCurrrentPid());
        props.put("deadlock", deadlockDesc);

        String result = EagleEyeEncoder.encodeDumpStr("ThreadSingleSnapshot", null, snapshotList, new Object[]{props});

        StoreServer.store("jstack-plus", result);
    }

}
