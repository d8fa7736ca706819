package kd.fi.v2.fah.task.status;

/**
 * 后台任务状态
 */
public enum TaskStatusEnum {
    /** 处理中 */
    PROCESSING,
    /** 已完成 */
    COMPLETED,
    /** 失败 */
    FAILURE,
    /** 已取消 */
    CANCELLED,
    /** 完成但有警告 */
    WAIN
}
