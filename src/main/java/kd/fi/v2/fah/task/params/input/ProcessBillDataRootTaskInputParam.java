/*
 * Extends the submit parameters for a root task: the constructor copies every field of an existing
 * submit parameter object through the superclass copy constructor, and the task type is set
 * separately afterwards.
 */
package kd.fi.v2.fah.task.params.input;

/**
 * 单据类型根任务的输入参数：沿用提交参数（含请求ID），并带上提交任务的任务类型
 */
public class ProcessBillDataRootTaskInputParam extends SubmitProcessBillDataRequestTaskInputParam {
    private String taskType;

    public ProcessBillDataRootTaskInputParam(SubmitProcessBillDataRequestTaskInputParam submitParam) {
        super(submitParam);
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }
}
