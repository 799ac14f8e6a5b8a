/*
 * Singleton that starts and stops the profiling module. Each public init entry point first records
 * which environment the module runs in, which decides the property keys the config handler reads.
 * It then calls init, which registers the config handler with ConfigServer, the interaction
 * interceptor as a span listener on TraceObserver, and three scheduled tasks. shutdown removes the
 * handler and the listener and shuts down the three watchers. Each step sits in its own try/catch
 * that logs and moves on, so one failed registration does not stop the ones after it.
 */
package com.alibaba.apm.jstackplus;

import com.alibaba.apm.common.config.ConfigServer;
import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.common.schedule.ScheduleTaskService;
import com.alibaba.apm.common.trace.TraceObserver;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.config.JStackPlusConfigHandler;
import com.alibaba.apm.jstackplus.core.interaction.JStackPlusInteractionInterceptor;
import com.alibaba.apm.jstackplus.core.interaction.ScheduleJStackPlusSlowInteractionFinder;
import com.alibaba.apm.jstackplus.core.service.ScheduleJStackPlusServiceListener;
import com.alibaba.apm.jstackplus.core.stat.ScheduleJStackPlusThreadStatistic;
import com.alibaba.apm.jstackplus.watcher.HotMethodWatcher;
import com.alibaba.apm.jstackplus.watcher.SlowInteractionWatcher;
import com.alibaba.apm.jstackplus.watcher.VerySlowInteractionWatcher;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * jstackplus initialize
 */
public class JStackPlusInitializer {

    private static final JStackPlusInitializer INSTANCE = new JStackPlusInitializer();

    private JStackPlusInitializer() {
    }

    public static JStackPlusInitializer getInstance() {
        return INSTANCE;
    }

    /**
     * Static guard that only init sets and nothing clears. After the first init from either entry
     * point, later init calls register nothing, including calls made after shutdown.
     */
    private static final AtomicBoolean initFlag = new AtomicBoolean(false);

    public void initEagleEye() {
        JStackPlusConfig.setUnderEagleEyeEnvironment(true);
        // The environment flag is written before init checks initFlag, so it changes even when
        // init does nothing. For example, calling initARMS after initEagleEye switches the handler
        // to the prefixed keys while the existing registrations stay as they are.
        init();
    }

    public void initARMS() {
        JStackPlusConfig.setUnderEagleEyeEnvironment(false);
        init();
    }

    private void init() {
        // compareAndSet checks and sets in one atomic step, so two threads racing into init cannot
        // both pass and register everything twice.
        if (!initFlag.compareAndSet(false, true)) {
            return;
        }

        // 1. register JStackPlus config handler
        try {
            ConfigServer.addConfigHandler(JStackPlusConfigHandler.getInstance());
            TraceLogger.info("JStack Plus ConfigHandler registered");
        } catch (Throwable t) {
            TraceLogger.warn("fail to register JStack Plus ConfigHandler", t);
        }
        // 2. register JStackPlus Interaction Interceptor
        try {
            TraceObserver.getInstance().registerSpanListener(JStackPlusInteractionInterceptor.getInstance());
            TraceLogger.info("JStack Plus Interceptor registered");
        } catch (Throwable t) {
            TraceLogger.warn("fail to register JStack Plus Interceptor", t);
        }
        // 3. register ScheduleTasks
        try {
            // 3.1 ScheduleJStackPlusSlowInteractionFinder
            ScheduleTaskService.addScheduleTask(ScheduleJStackPlusSlowInteractionFinder.getInstance());
            // 3.2 ScheduleJStackPlusThreadStatistic
            ScheduleTaskService.addScheduleTask(ScheduleJStackPlusThreadStatistic.getInstance());
            // 3.3 ScheduleJStackPlusServiceListener
            ScheduleTaskService.addScheduleTask(ScheduleJStackPlusServiceListener.getInstance());
            // Reached only when all three addScheduleTask calls return. If one throws, the tasks
            // after it are skipped and the ones before it stay added.
            TraceLogger.info("JStack Plus Scheduler started");
        } catch (Throwable t) {
            TraceLogger.warn("fail to start JStack Plus Scheduler", t);
        }
    }

    /**
     * Does not consult initFlag, so it can run without a prior init. It undoes the handler and
     * listener registrations and shuts down the watchers, while the tasks added to
     * ScheduleTaskService in init are left there.
     */
    public void shutdown() {
        // 1. unregister JStackPlus config handler
        try {
            ConfigServer.removeConfigHandler(JStackPlusConfigHandler.getInstance());
            TraceLogger.info("JStack Plus ConfigHandler logout");
        } catch (Throwable t) {
            TraceLogger.warn("fail to remove JStack Plus ConfigHandler", t);
        }
        // 2. unregister JStackPlus Interaction Interceptor
        try {
            TraceObserver.getInstance().removeSpanListener(JStackPlusInteractionInterceptor.getInstance());
            TraceLogger.info("JStack Plus Interceptor logout");
        } catch (Throwable t) {
            TraceLogger.warn("fail to remove JStack Plus Interceptor", t);
        }
        // 3. close all resources
        try {
            // The three watcher shutdowns share one try block, so an exception from an earlier one
            // skips the later ones.
            SlowInteractionWatcher.getInstance().shutdown();
            VerySlowInteractionWatcher.getInstance().shutdown();
            HotMethodWatcher.getInstance().shutdown();
            TraceLogger.info("JStack Plus resources released");
        } catch (Throwable t) {
            TraceLogger.warn("fail to release JStack Plus resources", t);
        }
    }
}
