/*
 * Holds the module's runtime settings as static fields that the config handler writes and the rest
 * of the module reads. Scalar fields are volatile, so a change made on the config thread is seen
 * by reader threads without locking. Each setter filters its input: the boolean and numeric
 * setters write and log only when the value differs, and the numeric ones ignore non-positive
 * values, or values below MIN_SLOW_RT for the slow threshold. The two service-set setters swap in
 * a whole new set and replace null with an empty one.
 */
package com.alibaba.apm.jstackplus.config;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;

import java.util.HashSet;
import java.util.Set;

/**
 * JStackPlus Config Storage
 */
public class JStackPlusConfig {
    /**
     * Defaults to true. The initializer overwrites it before registering the handler, and the
     * handler reads it on every update to choose between bare keys and keys prefixed with
     * profiler.tprof.
     */
    private static volatile boolean underEagleEyeEnvironment = true;

    /**
     * Starts off and changes only through setEnableThreadProfiler, which may refuse to turn it on.
     */
    private static volatile boolean enableThreadProfiler = false;
    private static volatile boolean enableGlobalThreadProfiler = true;

    private static volatile boolean enableThreadStackRecorder = true;
    private static volatile boolean enableGlobalThreadStackRecorder = true;

    private static volatile boolean enableJvmThreadStatistic = true;
    private static volatile boolean enableRecordParams = false;

    /**
     * These defaults stay in place until a positive value arrives. The handler passes 0 as its
     * parse fallback, and the > 0 checks below drop it.
     */
    private static volatile int recordGlobalStackCycle = 5;
    private static volatile int slowInteractionRt = 2000;

    private static volatile int interactionSamplingInterval = 100;
    private static volatile int anomalyThreadCount = 100000;

    /**
     * Not volatile. Each setter stores the set it is given, not a copy, so later changes the
     * caller makes to that set show through the getter.
     */
    private static Set<String> coreServiceSet = new HashSet<String>();
    private static Set<String> ignoredServiceSet = new HashSet<String>();

    public static void setUnderEagleEyeEnvironment(boolean flag) {
        underEagleEyeEnvironment = flag;
        TraceLogger.warn("[INFO] JStack Plus underEagleEyeEnvironment is " + flag);
    }

    public static void setEnableThreadProfiler(boolean flag) {
        // Enabling is refused while either JStackPlusConstant flag is set, and the field is left
        // unchanged. Disabling is applied whenever the field is currently true. For example, with
        // TRANSPARENT_ASYNC_ENABLE true, setEnableThreadProfiler(true) only logs a warning and
        // isEnableThreadProfiler stays false.
        if (flag && JStackPlusConstant.TRANSPARENT_ASYNC_ENABLE) {
            // can not enable ThreadProfiler under transparent-async environment
            TraceLogger.warn("JStack Plus enableThreadProfiler can not set to be true under transparent async environment");
        } else if (flag && JStackPlusConstant.EAGLEEYE_JSTACKPLUS_INTERACTION_FORBIDDEN) {
            // can not enable ThreadProfiler if interaction profiling is forbidden
            TraceLogger.warn("JStack Plus enableThreadProfiler has been forbidden");
        } else if (enableThreadProfiler != flag) {
            enableThreadProfiler = flag;
            TraceLogger.info("JStack Plus enableThreadProfiler is " + (flag ? "enable" : "disable"));
        }
    }

    public static void setEnableGlobalThreadProfiler(boolean flag) {
        if (enableGlobalThreadProfiler != flag) {
            enableGlobalThreadProfiler = flag;
            TraceLogger.info("JStack Plus enableGlobalThreadProfiler is " + (flag ? "enable" : "disable"));
        }
    }

    public static void setEnableThreadStackRecorder(boolean flag) {
        if (enableThreadStackRecorder != flag) {
            enableThreadStackRecorder = flag;
            TraceLogger.info("JStack Plus enableThreadStackRecorder is " + (flag ? "enable" : "disable"));
        }
    }

    public static void setEnableGlobalThreadStackRecorder(boolean flag) {
        if (enableGlobalThreadStackRecorder != flag) {
            enableGlobalThreadStackRecorder = flag;
            TraceLogger.info("JStack Plus enableGlobalThreadStackRecorder is " + (flag ? "enable" : "disable"));
        }
    }

    public static void setEnableJvmThreadStatistic(boolean flag) {
        if (enableJvmThreadStatistic != flag) {
            enableJvmThreadStatistic = flag;
            TraceLogger.info("JStack Plus enableJvmThreadStatistic is " + (flag ? "enable" : "disable"));
        }
    }

    public static void setEnableRecordParams(boolean flag) {
        if (enableRecordParams != flag) {
            enableRecordParams = flag;
            TraceLogger.info("JStack Plus enableRecordParams is " + (flag ? "enable" : "disable"));
        }
    }

    public static void setRecordGlobalStackCycle(int newCycle) {
        // Zero and negative values are ignored without a log line. For example,
        // setRecordGlobalStackCycle(0) keeps the current cycle, such as the default of 5.
        if (newCycle > 0 && newCycle != recordGlobalStackCycle) {
            recordGlobalStackCycle = newCycle;
            TraceLogger.info("JStack Plus recordGlobalStackCycle threshold is set to " + newCycle);
        }
    }

    public static void setSlowInteractionRt(int newSlowRt) {
        // Values below MIN_SLOW_RT are dropped, not clamped, so the previous threshold stays.
        if (newSlowRt >= JStackPlusConstant.MIN_SLOW_RT && newSlowRt != slowInteractionRt) {
            slowInteractionRt = newSlowRt;
            TraceLogger.info("JStack Plus slowCall threshold is set to " + newSlowRt);
        }
    }

    public static void setInteractionSamplingInterval(int newVal) {
        if (newVal > 0 && newVal != interactionSamplingInterval) {
            interactionSamplingInterval = newVal;
            TraceLogger.info("JStack Plus interactionSamplingInterval is set to " + newVal);
        }
    }

    public static void setAnomalyThreadCount(int newVal) {
        if (newVal > 0 && newVal != anomalyThreadCount) {
            anomalyThreadCount = newVal;
            TraceLogger.info("JStack Plus anomalyThreadCount is set to " + newVal);
        }
    }

    public static void setCoreServiceSet(Set<String> newCoreServiceSet) {
        // A null argument installs a fresh empty set. The initial value is also non-null, so
        // getCoreServiceSet never returns null.
        coreServiceSet = (newCoreServiceSet != null ? newCoreServiceSet : new HashSet<String>());
        TraceLogger.info("JStack Plus coreServiceSet is set to: " + coreServiceSet);
    }

    public static void setIgnoredServiceSet(Set<String> newIgnoredServiceSet) {
        ignoredServiceSet = (newIgnoredServiceSet != null ? newIgnoredServiceSet : new HashSet<String>());
        TraceLogger.info("JStack Plus ignoredServiceSet is set to: " + ignoredServiceSet);
    }

    public static boolean isUnderEagleEyeEnvironment() {
        return underEagleEyeEnvironment;
    }

    public static boolean isEnableThreadProfiler() {
        return enableThreadProfiler;
    }

    public static boolean isEnableGlobalThreadProfiler() {
        return enableGlobalThreadProfiler;
    }

    public static boolean isEnableThreadStackRecorder() {
        return enableThreadStackRecorder;
    }

    public static boolean isEnableGlobalThreadStackRecorder() {
        return enableGlobalThreadStackRecorder;
    }

    public static boolean isEnableJvmThreadStatistic() {
        return enableJvmThreadStatistic;
    }

    public static boolean isEnableRecordParams() {
        return enableRecordParams;
    }

    public static int getRecordGlobalStackCycle() {
        return recordGlobalStackCycle;
    }

    public static int getSlowInteractionRt() {
        return slowInteractionRt;
    }

    public static int getInteractionSamplingInterval() {
        return interactionSamplingInterval;
    }

    public static int getAnomalyThreadCount() {
        return anomalyThreadCount;
    }

    /**
     * Returns the stored set itself, not a copy.
     */
    public static Set<String> getCoreServiceSet() {
        return coreServiceSet;
    }

    public static Set<String> getIgnoredServiceSet() {
        return ignoredServiceSet;
    }
}
