/*
 * Singleton interaction watcher whose requests are admitted by ScheduleJStackPlusServiceListener
 * instead of the parent's service check. Each started watch decrements the listener's count and
 * runs a ServiceWorker, whose tree is merged into the listener. The inherited stopWatch returns
 * the slot and frees the recorder.
 */
package com.alibaba.apm.jstackplus.watcher;

import com.alibaba.apm.jstackplus.core.service.ScheduleJStackPlusServiceListener;
import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import com.alibaba.apm.jstackplus.utils.JStackPlusConstant;
import com.alibaba.apm.jstackplus.worker.ServiceWorker;

/**
 * 线程快照分析线程任务管理
 *
 */
public class ServiceWatcher extends AbstractInteractionWatcher {

    private ServiceWatcher() {
        super(JStackPlusConstant.COMMON_EXECUTOR_SIZE, JStackPlusConstant.SERVICE_WATCHER_PREFIX);
    }

    private static final ServiceWatcher INSTANCE = new ServiceWatcher();

    public static ServiceWatcher getInstance() {
        return INSTANCE;
    }

    private ScheduleJStackPlusServiceListener listener = ScheduleJStackPlusServiceListener.getInstance();

    /**
     * 请求线程监测任务
     *
     * @param recorder 监测对象traceId及threadId
     * @param type     监测类型
     * @return 是否成功启动任务监测
     */
    @Override
    public boolean requestWatch(JStackPlusRecorder recorder, int type) {
        // Same gate order as the parent: listener check, then slot, then the recorder flag, with
        // the slot returned if the recorder is already watched.
        if (listener.checkTimeAndCountAndService(recorder.getService())) {
            if (requestResource()) {
                if (recorder.isWatch().compareAndSet(false, true)) {
                    startWatch(recorder, type);
                    return true;
                } else {
                    super.releaseResource();
                }
            }
        }
        return false;
    }

    /**
     * Unlike the parent's startWatch, this sets no span context marks before starting the worker.
     */
    private void startWatch(JStackPlusRecorder recorder, int type) {
        /*
         * 在计划统计任务期间，更新统计任务的服务调用次数
         */
        listener.decreaseCount();
        ServiceWorker worker = new ServiceWorker(executor, recorder, type, this);
        worker.start();
    }
}
