/*
 * Gates per-request stack sampling. requestWatch admits a recorder only if its service and RPC
 * type pass the configured filter, a worker slot is free, and the recorder is not already watched.
 * startWatch then tags the trace context and launches an InteractionSnapshotWorker on the shared
 * executor. The worker calls stopWatch when it is done, which returns the slot and resets the
 * recorder so it can be watched again.
 */
package com.alibaba.apm.jstackplus.watcher;

import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.JStackPlusRecorder;
import com.alibaba.apm.jstackplus.utils.JStackPlusUtils;
import com.alibaba.apm.jstackplus.worker.InteractionSnapshotWorker;

/**
 * jstack抓取的intercet类型的watcher
 * @see com.alibaba.apm.jstackplus.watcher.SlowInteractionSnapshotWatcher
 * @see com.alibaba.apm.jstackplus.watcher.VerySlowInteractionSnapshotWatcher
 */
public abstract class AbstractInteractionSnapshotWatcher extends AbstractJStackPlusWatcher {
    public AbstractInteractionSnapshotWatcher(int resourceSize) {
        super(resourceSize, "EagleEye-Interaction-Snapshot-");
    }

    public boolean requestWatch(JStackPlusRecorder recorder, int type) {
        //过滤掉不在配置列表当中的service
        if (!JStackPlusUtils.checkService(recorder.getService(), recorder.getRpcType())) {
            return false;
        }
        if (!requestResource()) {
            return false;
        }

        // The compare-and-set lets only one caller start a worker for a given recorder. A caller
        // that loses must hand back the slot it took just above, or that slot would never return
        // to the pool.
        if (recorder.isWatch().compareAndSet(false, true)) {
            startWatch(recorder, type);
            return true;
        }
        releaseResource();
        return false;
    }

    private void startWatch(JStackPlusRecorder recorder, int type) {
        SpanContext ctx = recorder.getCtx();
        if (ctx != null) {
            //这里对trace纬度注入jstack plus标识
            ctx.putLocalUserData("tprof", "1");
            //在支持记录入参的情况下，才开启入参dump
            if (JStackPlusConfig.isEnableRecordParams()) {
                ctx.setDump(true);
                ctx.putAttachment("_DUMP_PARAMS", ctx.getEnterParams());
            }
        }
        InteractionSnapshotWorker worker = new InteractionSnapshotWorker(executor, recorder, type, this);
        worker.start();
    }

    public void stopWatch(JStackPlusRecorder recorder) {
        super.releaseResource();

        if (recorder != null) {
            // Clearing the trace id makes any worker still tied to this recorder report isOver as
            // true.
            recorder.setTraceId(null);
            recorder.isWatch().set(false);
        }
    }
}
