/*
 * Starts sampling of one request thread for a JStackPlusRecorder and ends it again. requestWatch
 * passes three gates in order: the service check, a resource slot from the parent watcher, then a
 * compare-and-set of the recorder's watch flag. Only then does it tag the span context and hand an
 * InteractionWorker to the executor. The worker calls stopWatch when it finishes, which returns
 * the slot and frees the recorder for a later watch.
 */
package com.alibaba.apm.jstackplus.watcher;

import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import com.alibaba.apm.jstackplus.utils.JStackPlusUtils;
import com.alibaba.apm.jstackplus.worker.InteractionWorker;

/**
 * 交互过程监测切面，内部具体统计逻辑由worker负责
 */
public abstract class AbstractInteractionWatcher extends AbstractJStackPlusWatcher {

    public AbstractInteractionWatcher(int resourceSize, String prefix) {
        super(resourceSize, prefix);
    }

    /**
     * 请求线程监测任务
     *
     * @param recorder 监测对象traceId及threadId
     * @param type     监测类型
     * @return 是否成功启动任务监测
     */
    public boolean requestWatch(JStackPlusRecorder recorder, int type) {
        if (JStackPlusUtils.checkService(recorder.getService(), recorder.getRpcType())) {
            if (requestResource()) {
                // A recorder that is already being watched fails the set, and the slot just taken
                // is handed back at once so that slots stay matched to running workers.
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

    private void startWatch(JStackPlusRecorder recorder, int type) {
        SpanContext ctx = recorder.getCtx();
        if (ctx != null) {
            // 设置标记
            ctx.putLocalUserData("tprof", "1");
            if (JStackPlusConfig.isEnableRecordParams()) {
                // 设置dump标记
                ctx.setDump(true);
                // 设置参数内容
                ctx.putAttachment("_DUMP_PARAMS", ctx.getEnterParams());
            }
        }
        // Span context marks are set before the worker is queued, so they are in place before the
        // first sample.
        InteractionWorker worker = new InteractionWorker(executor, recorder, type, this);
        worker.start();
    }

    /**
     * Called from InteractionWorker.releaseResource after sampling. Clearing traceId and the flag
     * lets the same recorder pass requestWatch again; with a null recorder the slot is still
     * returned.
     */
    public void stopWatch(JStackPlusRecorder recorder) {
        super.releaseResource();
        if (recorder != null) {
            recorder.setTraceId(null);
            recorder.isWatch().set(false);
        }
    }
}
