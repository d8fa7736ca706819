/*
 * Writes a new status to the request task and then writes the same status to every
 * t_fah_task_batch row carrying that request id.
 */
package kd.fi.v2.fah.task.listener;

import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.task.common.ITaskStatusChangeListener;
import kd.fi.v2.fah.util.EventGenTaskUtils;

/**
 * 生成事件/XLA/总账的根任务状态监听：状态写入请求任务及其批次
 */
public class FahBuildXlaAndGlTaskStatusChangeListenerV1 implements ITaskStatusChangeListener {

    @Override
    public void onStatusChanged(Long requestId, String status) {
        EventGenTaskUtils.updateFahRequestTaskStatus(requestId, status);
        // Batches follow their request's status, so all batches of a request move to a new status
        // together.
        DB.execute(FAHCommonConstant.AI, "update t_fah_task_batch set fstatus = ? where frequestid = ?", new Object[]{status, requestId});
    }
}
