/*
 * Writes each status change of a submit task straight to its request task through
 * EventGenTaskUtils.
 */
package kd.fi.v2.fah.task.listener;

import kd.fi.v2.fah.task.common.ITaskStatusChangeListener;
import kd.fi.v2.fah.util.EventGenTaskUtils;

/**
 * 生成事件/XLA/总账的提交任务状态监听：状态写入请求任务
 */
public class FahBuildXlaAndGlSubmitTaskStatusChangeListener implements ITaskStatusChangeListener {

    @Override
    public void onStatusChanged(Long requestId, String status) {
        EventGenTaskUtils.updateFahRequestTaskStatus(requestId, status);
    }
}
