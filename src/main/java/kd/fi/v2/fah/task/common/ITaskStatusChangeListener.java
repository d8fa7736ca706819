package kd.fi.v2.fah.task.common;

/**
 * 任务状态变化监听
 */
public interface ITaskStatusChangeListener {

    /**
     * @param requestId 请求ID
     * @param status    请求任务状态（见 EventGenTaskUtils 的状态常量）
     */
    void onStatusChanged(Long requestId, String status);
}
