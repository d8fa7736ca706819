package kd.fi.v2.fah.task.status;

/**
 * 任务结果计数类型
 */
public enum ResultCountTypeEnum {
    /** 成功数 */
    Success_Cnt
}
