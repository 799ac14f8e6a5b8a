/*
 * Turns property updates pushed through ConfigServer into changes to JStackPlusConfig and into
 * on-demand watch requests. processConfig runs a fixed sequence of readers. Each reader looks up
 * one key, bare or prefixed with profiler.tprof. depending on the environment flag, and does
 * nothing when the key is absent. The isGlobal argument decides which keys apply: the two global
 * switches are read only from global updates, and every other key, including the two watch
 * commands, only from non-global ones. Watch commands are pipe-separated strings carrying a send
 * time, a target address and parameters; they are dropped when stale or aimed at another host.
 */
package com.alibaba.apm.jstackplus.config;

import com.alibaba.apm.common.config.ConfigHandler;
import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.jstackplus.core.service.ScheduleJStackPlusServiceListener;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.jstackplus.watcher.HotMethodWatcher;
import com.alibaba.apm.utils.CommonUtil;
import com.alibaba.apm.utils.EagleEyeCoreUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

/**
 * Dynamic JStackPlus ConfigHandler
 */
public class JStackPlusConfigHandler implements ConfigHandler {

    /**
     * A regex, because String.split takes a regular expression and an unescaped | would split
     * between every character.
     */
    private static final String VERTICAL_SEPARATOR = "\\|";
    private static final String ALL = "all";

    /**
     * Watch commands whose epoch-second stamp is more than this many milliseconds behind the local
     * clock are rejected.
     */
    private static final int ACTIVE_WATCH_INTERVAL_MILLS = 60000; // 1min

    /**
     * Exact number of fields each watch command must split into; any other count rejects the
     * command.
     */
    private static final int HOT_METHOD_WATCH_ARGS_LEN = 4;
    private static final int SERVICE_WATCH_ARGS_LEN = 6;

    private static final JStackPlusConfigHandler INSTANCE = new JStackPlusConfigHandler();

    private JStackPlusConfigHandler() {
    }

    public static JStackPlusConfigHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void processConfig(final Properties prop, final boolean isGlobal) {

        processJStackPlusCallSwitcher(prop, isGlobal);
        processJStackPlusGlobalCallSwitcher(prop, isGlobal);
        processJStackPlusThreadStackRecorder(prop, isGlobal);
        processJStackPlusGlobalThreadStackRecorder(prop, isGlobal);
        processJStackPlusJvmThreadStatistic(prop, isGlobal);
        processJStackPlusEnableRecordParams(prop, isGlobal);
        processJStackPlusRecordGlobalStackCycle(prop, isGlobal);
        processJStackPlusSlowInteractionRt(prop, isGlobal);
        processJStackPlusInteractionSamplingInterval(prop, isGlobal);
        processJStackPlusAnomalyThreadCount(prop, isGlobal);
        processJStackPlusCoreServiceSet(prop, isGlobal);
        processJStackPlusIgnoredServiceSet(prop, isGlobal);
        processJStackPlusHotMethodWatch(prop, isGlobal);
        processJStackPlusServiceWatch(prop, isGlobal);
    }

    /**
     * These public overloads apply a value directly. They skip the key lookup and the isGlobal
     * gate but still go through the same JStackPlusConfig setters and their checks.
     */
    public void processJStackPlusCallSwitcher(boolean enableFlag) {
        TraceLogger.info("JStack Plus enableThreadProfiler receive value: " + enableFlag);
        JStackPlusConfig.setEnableThreadProfiler(enableFlag);
    }

    public void processJStackPlusGlobalCallSwitcher(boolean enableFlag) {
        TraceLogger.info("JStack Plus enableGlobalThreadProfiler receive value: " + enableFlag);
        JStackPlusConfig.setEnableGlobalThreadProfiler(enableFlag);
    }

    public void processJStackPlusThreadStackRecorder(boolean enableFlag) {
        TraceLogger.info("JStack Plus enableThreadStackRecorder receive value: " + enableFlag);
        JStackPlusConfig.setEnableThreadStackRecorder(enableFlag);
    }

    public void processJStackPlusSlowInteractionRt(int rt) {
        TraceLogger.info("JStack Plus threadProfilerSlowInteractionRt receive value: " + rt);
        JStackPlusConfig.setSlowInteractionRt(rt);
    }

    public void processJStackPlusInteractionSamplingInterval(int interval) {
        TraceLogger.info("JStack Plus threadProfilerInteractionSamplingInterval receive value: " + interval);
        JStackPlusConfig.setInteractionSamplingInterval(interval);
    }


    private static void processJStackPlusCallSwitcher(Properties prop, boolean isGlobal) {
        // The key is recomputed on every call, so it follows the current value of the environment
        // flag.
        String key = JStackPlusConfig.isUnderEagleEyeEnvironment() ?
                "enableThreadProfiler" : "profiler.tprof.enableThreadProfiler";

        String newValStr = prop.getProperty(key);
        // Only non-global updates set this switch; a global update carrying the key is ignored.
        // Boolean.parseBoolean returns true only for "true", ignoring case, so any other text, for
        // example "yes", requests false.
        if (!isGlobal && newValStr != null) {
            boolean newVal = Boolean.parseBoolean(newValStr);
            TraceLogger.info("JStack Plus enableThreadProfiler receive value: " + newVal);
            JStackPlusConfig.setEnableThreadProfiler(newVal);
        }
    }

    private static void processJStackPlusGlobalCallSwitcher(Properties prop, boolean isGlobal) {
        String key = JStackPlusConfig.isUnderEagleEyeEnvironment() ?
                "enableGlobalThreadProfiler" : "profiler.tprof.enableGlobalThreadProfiler";
        String newValStr = prop.getProperty(key);
        // The reverse gate from the per-host switch: only global updates are read here.
        if (isGlobal && newValStr != null) {
            boolean newVal = Boolean.parseBoolean(newValStr);
            TraceLogger.info("JStack Plus enableGlobalThreadProfiler receive value: " + newVal);
            JStackPlusConfig.setEnableGlobalThreadProfiler(newVal);
        }
    }

    private static void processJStackPlusThreadStackRecorder(Properties prop, boolean isGlobal) {
        String key = JStackPlusConfig.isUnderEagleEyeEnvironment() ?
                "enableThreadStackRecorder" : "profiler.tprof.enableThreadStackRecorder";
        String newValStr = prop.getProperty(key);
        if (!isGlobal && newValStr != null) {
            boolean newVal = Boolean.parseBoolean(newValStr);
            TraceLogger.info("JStack Plus enableThreadStackRecorder receive value: " + newVal);
            JStackPlusConfig.setEnableThreadStackRecorder(newVal);
        }
    }

    private static void processJStackPlusGlobalThreadStackRecorder(Properties prop, boolean isGlobal) {
        String key = JStackPlusConfig.isUnderEagleEyeEnvironment() ?
                "enableGlobalThreadStackRecorder" : "profiler.tprof.enableGlobalThreadStackRecorder";
        String newValStr = prop.getProperty(key);
        if (isGlobal && newValStr != null) {
            boolean newVal = Boolean.parseBoolean(newValStr);
            TraceLogger.info("JStack Plus enableGlobalThreadStackRecorder receive value: " + newVal);
            JStackPlusConfig.setEnableGlobalThreadStackRecorder(newVal);
        }
    }

    private static void processJStackPlusJvmThreadStatistic(Properties prop, boolean isGlobal) {
        String key = JStackPlusConfig.isUnderEagleEyeEnvironment() ?
                "enableJvmThreadStatistic" : "profiler.tprof.enableJvmThreadStatistic";
        String newValStr = prop.getProperty(key);
        if (!isGlobal && newValStr != null) {
            boolean newVal = Boolean.parseBoolean(newValStr);
            TraceLogger.info("JStack Plus enableJvmThreadStatistic receive value: " + newVal);
            JStackPlusConfig.setEnableJvmThreadStatistic(newVal);
        }
    }

    private static void processJStackPlusEnableRecordParams(Properties prop, boolean isGlobal) {
        String key = JStackPlusConfig.isUnderEagleEyeEnvironment() ?
                "enableRecordParams" : "profiler.tprof.enableRecordParams";
        String newValStr = prop.getProperty(key);
        if (!isGlobal && newValStr != null) {
            boolean newVal = Boolean.parseBoolean(newValStr);
            TraceLogger.info("JStack Plus enableRecordParams receive value: " + newVal);
            JStackPlusConfig.setEnableRecordParams(newVal);
        }
    }

    private static void processJStackPlusRecordGlobalStackCycle(Properties prop, boolean isGlobal) {
        String key = JStackPlusConfig.isUnderEagleEyeEnvironment() ?
                "threadProfilerRecordGlobalStackCycle" : "profiler.tprof.threadProfilerRecordGlobalStackCycle";
        String newValStr = prop.getProperty(key);
        if (!isGlobal && newValStr != null) {
            // The parse fallback here is 0, which the setter rejects as non-positive. A fallback
            // result therefore leaves the current cycle untouched.
            int newVal = CommonUtil.parseIntQuietly(newValStr, 0);
            TraceLogger.info("JStack Plus recordGlobalStackCycle receive value: " + newVal);
            JStackPlusConfig.setRecordGlobalStackCycle(newVal);
        }
    }

    private static void processJStackPlusSlowInteractionRt(Properties prop, boolean isGlobal) {
        String key = JStackPlusConfig.isUnderEagleEyeEnvironment() ?
                "threadProfilerSlowInteractionRt" : "profiler.tprof.threadProfilerSlowInteractionRt";
        String newValStr = prop.getProperty(key);
        if (!isGlobal && newValStr != null) {
            // The value goes to setSlowInteractionRt, which keeps the old threshold for anything
            // below MIN_SLOW_RT.
            int newVal = CommonUtil.parseIntQuietly(newValStr, 0);
            TraceLogger.info("JStack Plus slowInteractionRt receive value: " + newVal);
            JStackPlusConfig.setSlowInteractionRt(newVal);
        }
    }

    private static void processJStackPlusInteractionSamplingInterval(Properties prop, boolean isGlobal) {
        String key = JStackPlusConfig.isUnderEagleEyeEnvironment() ?
                "threadProfilerInteractionSamplingInterval" : "profiler.tprof.threadProfilerInteractionSamplingInterval";
        String newValStr = prop.getProperty(key);
        if (!isGlobal && newValStr != null) {
            int newVal = CommonUtil.parseIntQuietly(newValStr, 0);
            TraceLogger.info("JStack Plus interactionSamplingInterval receive value: " + newVal);
            JStackPlusConfig.setInteractionSamplingInterval(newVal);
        }
    }

    private static void processJStackPlusAnomalyThreadCount(Properties prop, boolean isGlobal) {
        String key = JStackPlusConfig.isUnderEagleEyeEnvironment() ?
                "threadProfilerAnomalyThreadCount" : "profiler.tprof.threadProfilerAnomalyThreadCount";
        String newValStr = prop.getProperty(key);
        if (!isGlobal && newValStr != null) {
            int newVal = CommonUtil.parseIntQuietly(newValStr, 0);
            TraceLogger.info("JStack Plus anomalyThreadCount receive value: " + newVal);
            JStackPlusConfig.setAnomalyThreadCount(newVal);
        }
    }

    private static void processJStackPlusCoreServiceSet(Properties prop, boolean isGlobal) {
        String key = JStackPlusConfig.isUnderEagleEyeEnvironment() ?
                "threadProfilerCoreServiceSet" : "profiler.tprof.threadProfilerCoreServiceSet";
        String newValStr = prop.getProperty(key);
        if (!isGlobal && newValStr != null) {
            // A blank value clears the set instead of producing a one-element set. Otherwise
            // entries are split on | without trimming, so "a| b" stores "a" and " b", and "a||b"
            // adds an empty entry.
            if (newValStr.trim().length() == 0) {
                JStackPlusConfig.setCoreServiceSet(new HashSet<String>());
            } else {
                String[] coreServices = newValStr.split(VERTICAL_SEPARATOR);
                JStackPlusConfig.setCoreServiceSet(new HashSet<String>(Arrays.asList(coreServices)));
            }
            TraceLogger.info("JStack Plus coreServiceSet receive value: " + newValStr);
        }
    }

    private static void processJStackPlusIgnoredServiceSet(Properties prop, boolean isGlobal) {
        String key = JStackPlusConfig.isUnderEagleEyeEnvironment() ?
                "threadProfilerIgnoredServiceSet" : "profiler.tprof.threadProfilerIgnoredServiceSet";
        String newValStr = prop.getProperty(key);
        if (!isGlobal && newValStr != null) {
            // Same parsing as the core-service set, applied to the ignored set.
            if (newValStr.trim().length() == 0) {
                JStackPlusConfig.setIgnoredServiceSet(new HashSet<String>());
            } else {
                String[] ignoredServices = newValStr.split(VERTICAL_SEPARATOR);
                JStackPlusConfig.setIgnoredServiceSet(new HashSet<String>(Arrays.asList(ignoredServices)));
            }
            TraceLogger.info("JStack Plus ignoredServiceSet receive value: " + newValStr);
        }
    }

    /**
     * HotMethod Watch
     */
    private static boolean processJStackPlusHotMethodWatch(Properties prop, boolean isGlobal) {
        String key = JStackPlusConfig.isUnderEagleEyeEnvironment() ?
                "threadProfilerGlobalStatSnapshotWatch" : "profiler.tprof.threadProfilerGlobalStatSnapshotWatch";
        String newValStr = prop.getProperty(key);
        // Returns false for a global update, an absent key or a blank value. processConfig does
        // not use the boolean result.
        if (isGlobal || newValStr == null || newValStr.trim().length() <= 0) {
            // illegal
            return false;
        }

        // format: `epochSeconds|ip|samplingCount|user`; commands older than the active interval are ignored
        TraceLogger.info("JStack Plus HotMethodWatcher receive value: " + newValStr);
        // Four fields are expected: epochSeconds|ip|samplingCount|user. A user containing
        // "|" changes the count and is rejected.
        String[] args = newValStr.split(VERTICAL_SEPARATOR);
        // String.split drops trailing empty fields, so "T|IP|5|" yields three parts and is
        // rejected like any other wrong count.
        if (args.length != HOT_METHOD_WATCH_ARGS_LEN) {
            TraceLogger.warn("JStack Plus HotMethodWatcher argument length is not " + HOT_METHOD_WATCH_ARGS_LEN);
            return false;
        }

        // timestamp
        long timestamp = CommonUtil.parseIntQuietly(args[0], 0);
        // The stamp is in seconds and is scaled to milliseconds before the comparison. A stamp 30
        // s old passes and one 90 s old fails, while a first field that parses to 0 counts as
        // expired. Stamps ahead of the local clock are accepted.
        if (timestamp * 1000 < System.currentTimeMillis() - ACTIVE_WATCH_INTERVAL_MILLS) {
            // timestamp is expired
            TraceLogger.warn("JStack Plus HotMethodWatcher timestamp is expired");
            return false;
        }

        // ip
        String localIp = EagleEyeCoreUtil.getLocalAddress();
        // The target must equal the local address exactly as a string. This command has no "all"
        // form, unlike the service watch.
        if (!localIp.equals(args[1])) {
            // ip not match
            TraceLogger.warn("JStack Plus HotMethodWatcher ip not match, local is:" + localIp);
            return false;
        }

        // The parse fallback here is DEFAULT_SNAPSHOT_COUNT rather than 0. The count and the user
        // field go to HotMethodWatcher without further checks.
        int samplingCount = CommonUtil.parseIntQuietly(args[2], JStackPlusConstant.DEFAULT_SNAPSHOT_COUNT);
        // Queuing the watch is the only effect of this command; nothing is written to
        // JStackPlusConfig.
        HotMethodWatcher.getInstance().requestWatch(samplingCount, args[3]);
        return true;
    }


    /**
     * Services Watch
     */
    private static boolean processJStackPlusServiceWatch(Properties prop, boolean isGlobal) {
        String key = JStackPlusConfig.isUnderEagleEyeEnvironment() ?
                "threadProfilerServiceWatch" : "profiler.tprof.threadProfilerServiceWatch";
        String newValStr = prop.getProperty(key);
        if (isGlobal || newValStr == null || newValStr.trim().length() <= 0) {
            // illegal
            return false;
        }

        // format: `epochSeconds|all or comma-separated ips|duration|count|service|user`
        TraceLogger.info("JStack Plus ServiceWatcher receive value: " + newValStr);
        String[] args = newValStr.split(VERTICAL_SEPARATOR);
        // A service or user containing | changes the field count. An empty trailing user field is
        // dropped by split, so "T|all|10|3|svc|" is rejected.
        if (args.length != SERVICE_WATCH_ARGS_LEN) {
            TraceLogger.warn("JStack Plus ServiceWatcher argument length is not " + SERVICE_WATCH_ARGS_LEN);
            return false;
        }

        // timestamp
        long timestamp = CommonUtil.parseIntQuietly(args[0], 0);
        // Same staleness rule as the hot-method command: seconds times 1000 must not be more than
        // 60000 ms behind the local clock.
        if (timestamp * 1000 < System.currentTimeMillis() - ACTIVE_WATCH_INTERVAL_MILLS) {
            // timestamp is expired
            TraceLogger.warn("JStack Plus ServiceWatcher timestamp is expired");
            return false;
        }

        // ip
        String localIp = EagleEyeCoreUtil.getLocalAddress();
        List<String> ips = Arrays.asList(args[1].split(","));
        // The second field is either the literal all, matched case-sensitively, or a comma list
        // compared entry by entry without trimming. In "IP1, IP2" the second entry is " IP2",
        // which does not match IP2.
        if (!ALL.equals(args[1]) && !ips.contains(localIp)) {
            // ip not match
            TraceLogger.warn("JStack Plus ServiceWatcher ip not match, local is: " + localIp);
            return false;
        }

        // duration and count use a fallback of 0 and are not range-checked here; updateService
        // receives them as they are.
        int duration = CommonUtil.parseIntQuietly(args[2], 0);
        int count = CommonUtil.parseIntQuietly(args[3], 0);
        String service = args[4];
        String user = args[5];

        // The blank-service check comes after the address check, so a blank command aimed at
        // another host logs only the address mismatch.
        if (CommonUtil.isBlank(service)) {
            TraceLogger.warn("JStack Plus ServiceWatcher receive an blank service: " + service);
            return false;
        }

        ScheduleJStackPlusServiceListener.getInstance().updateService(duration, count, service, user);
        return true;
    }
}
