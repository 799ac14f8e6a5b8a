/*
 * Takes a JVM-wide thread sample and groups threads by thread-name group and state. Each call
 * reads all thread ids and works out each thread's CPU time since the previous call, using a
 * static map that the call then replaces. It fetches ThreadInfo either with up to 256 frames or
 * with no stacks, and folds each thread into a snapshot keyed "nameGroup|STATE", whose
 * StackTraceStat tree merges the threads' frames. Each snapshot then gets a flattened stack
 * string, and the list is returned sorted. Null means the MXBean is missing or a step failed.
 */
package com.alibaba.apm.jstackplus.core.stat;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.JStackPlusGlobalSnapshot;
import com.alibaba.apm.jstackplus.model.StackTraceStat;
import com.alibaba.apm.jstackplus.observable.JStackPlusObservable;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.jstackplus.utils.JStackPlusUtils;
import com.alibaba.apm.utils.CommonUtil;
import com.alibaba.apm.utils.EagleEyeCoreUtil;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JStackPlusGlobalSnapshotHandler {

    private static final JStackPlusGlobalSnapshotHandler INSTANCE = new JStackPlusGlobalSnapshotHandler();
    private JStackPlusGlobalSnapshotHandler(){

    }

    public static  JStackPlusGlobalSnapshotHandler getInstance() {
        return INSTANCE;
    }

    private static ThreadMXBean threadMXBean = EagleEyeCoreUtil.getThreadMXBean();
    /**
     * Holds the previous call's CPU time per thread id, in nanoseconds from getThreadCpuTime. It
     * is replaced whole at the end of every call that gets past the null-bean check.
     */
    private static Map<Long, Long> threadCpuTimeMap = new HashMap<Long, Long>();

    public List<JStackPlusGlobalSnapshot> fetchGlobalSnapshotList(boolean fetchStack){
        // With no MXBean, the call returns null and the CPU baseline is left untouched.
        if(threadMXBean == null ) {
            return null ;
        }

        // This map is filled by calcCpuTimeMap and swapped in by the finally block. If the ids
        // come back null or the id fetch throws, it is still empty, so the next call reports each
        // thread's full CPU time.
        Map<Long, Long> newThreadCpuTimeMap = new HashMap<Long, Long>(1024);
        long start = System.currentTimeMillis();
        List<JStackPlusGlobalSnapshot> snapshotList = null ;

        long[] ids;
        try {
            if ((ids = threadMXBean.getAllThreadIds()) == null) {
                TraceLogger.warn("JStack Plus get thread ids failed.");
                return null;
            }

            Map<Long, Long> costCpuTimeMap = calcCpuTimeMap(newThreadCpuTimeMap, ids);

            ThreadInfo[] infos;
            if ((infos = getThreadInfos(ids, fetchStack)) == null) {
                TraceLogger.warn("JStack Plus get thread infos failed.");
                return null;
            }

            Map<String, JStackPlusGlobalSnapshot> snapshotMap = processThreadInfos(infos, costCpuTimeMap);

            snapshotList = convertSnapshotList(snapshotMap);

        } catch (Throwable t) {
            TraceLogger.warn("JStack Plus fetch thread snapshot failed.", t);
        } finally {
            threadCpuTimeMap = newThreadCpuTimeMap;
            TraceLogger.warn("JStack Plus fetch thread snapshot cost " + (System.currentTimeMillis() - start) + "ms");
        }
        return snapshotList ;
    }


    private Map<Long,Long> calcCpuTimeMap(Map<Long, Long> newThreadCpuTimeMap,  long[] ids) {
        Map<Long, Long> costCpuTimeMap = new HashMap<Long, Long>(1024);

        for (long id : ids) {
            // getThreadCpuTime returns -1 for a thread that is no longer alive or when CPU timing
            // is unavailable; the comparison below turns that into 0.
            long newCpuTime = threadMXBean.getThreadCpuTime(id);
            newThreadCpuTimeMap.put(id, newCpuTime);
            // A thread not seen before starts from 0, so its first delta is all the CPU it has
            // used so far. Example: old 3,000,000 and new 5,000,000 give 2,000,000; new -1 gives
            // 0.
            long oldCpuTime = JStackPlusUtils.getDefault(threadCpuTimeMap, id, 0L);
            long costCpuTime =  newCpuTime > oldCpuTime ?( newCpuTime - oldCpuTime) : 0 ;
            costCpuTimeMap.put(id, costCpuTime);
        }
        return costCpuTimeMap ;
    }

    private ThreadInfo[] getThreadInfos(long[] ids, boolean fetchStack){
        ThreadInfo[] infos;
        // Stacks are taken only when both recorder flags are on and the caller asked. The time
        // taken by the deep fetch is reported to observers.
        if (JStackPlusConfig.isEnableThreadStackRecorder() && JStackPlusConfig.isEnableGlobalThreadStackRecorder() && fetchStack) {
            long start = System.currentTimeMillis();
            // Entries come back null for threads that ended after their ids were read;
            // processThreadInfos skips them.
            infos = threadMXBean.getThreadInfo(ids, 256);
            long cost = System.currentTimeMillis() - start;
            JStackPlusObservable.getSingleton().notifyObservers(JStackPlusConstant.GLOBAL_SINGLE_SNAPSHOT_TYPE_INDEX, cost);
        } else {
            // A depth of 0 yields empty stack arrays, so the frame loop in
            // processThreadSingleThreadInfo does nothing, and only counts and CPU are grouped.
            infos = threadMXBean.getThreadInfo(ids, 0); // Thread information without stack trace
        }
        return infos ;
    }


    private Map<String, JStackPlusGlobalSnapshot> processThreadInfos(ThreadInfo[] infos, Map<Long, Long> costCpuTimeMap) {

        // Group and calculate parameters
        Map<String, JStackPlusGlobalSnapshot> snapshotMap = new HashMap<String, JStackPlusGlobalSnapshot>(64);
        for (ThreadInfo info : infos) {
            if (info != null) {
                // A thread missing from the cost map counts as 0 CPU.
                long costCpuTime = JStackPlusUtils.getDefault(costCpuTimeMap, info.getThreadId(), 0L);
                processThreadSingleThreadInfo(snapshotMap, info, costCpuTime);
            }
        }
        return snapshotMap ;
    }

    public static void processThreadSingleThreadInfo(Map<String, JStackPlusGlobalSnapshot> snapshotMap,
                                                     ThreadInfo threadInfo, long cpuTime) {

        // Example: a name group G in state WAITING gives the key "G|WAITING". The first thread
        // with that key creates a snapshot with count 1 and its CPU; each later one adds 1 and its
        // CPU.
        String threadNameGroup = CommonUtil.convert2ThreadNameGroup(threadInfo.getThreadName());
        Thread.State threadState = threadInfo.getThreadState();
        String threadKey = threadNameGroup + "|" + threadState.toString();
        JStackPlusGlobalSnapshot snapshot = snapshotMap.get(threadKey);

        StackTraceStat parent;
        if (snapshot == null) {
            parent = new StackTraceStat(1, threadKey);
            snapshot = new JStackPlusGlobalSnapshot(threadNameGroup, threadState.toString(), 1L, cpuTime, parent);
            snapshotMap.put(threadKey, snapshot);
        } else {
            snapshot.incrementCount();
            snapshot.incrementCpu(cpuTime);
            parent = snapshot.getStat();
        }
        StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        // The cap matches the 256-frame depth requested from the MXBean.
        int len = stackTrace.length < 256 ? stackTrace.length : 256;
        for (int i = 0; i < len; i++) {
            // parent is replaced by the node returned for each frame, so frame i is placed from
            // the node returned for frame i-1, starting at the group's root stat.
            parent = JStackPlusUtils.processStackTraceElement(parent, stackTrace[i], threadState, 1, 0L);
        }
    }


    private List<JStackPlusGlobalSnapshot> convertSnapshotList(Map<String, JStackPlusGlobalSnapshot> snapshotMap) {

        List<JStackPlusGlobalSnapshot> snapshotList = new ArrayList<JStackPlusGlobalSnapshot>(snapshotMap.values());
        for (JStackPlusGlobalSnapshot s : snapshotList) {
            // Each group's stat tree is flattened in ORDER_BY_ALL_TIME order, and the result is
            // stored back on the snapshot as its stack string.
            List<StackTraceStat> stackTraceStatList = JStackPlusUtils.transformStatsAsList(s.getStat(), JStackPlusConstant.ORDER_BY_ALL_TIME);
            s.setStackTrace(JStackPlusUtils.convert2StackTrace(stackTraceStatList));
        }
        // The sort uses JStackPlusGlobalSnapshot's own natural ordering.
        Collections.sort(snapshotList);

        return snapshotList;
    }

}
