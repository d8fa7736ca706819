/*
 * An eagerly created singleton that builds either the submit task or, for the submit task type
 * only, the bill-type root task; both are bound to a status listener.
 */
package kd.fi.v2.fah.task;

import kd.fi.v2.fah.task.common.ITaskStatusChangeListener;
import kd.fi.v2.fah.task.maintask.AbstractProcessBillTypeDataRootTask;
import kd.fi.v2.fah.task.maintask.SubmitProcessBillDataRequestTask;
import kd.fi.v2.fah.task.params.input.ProcessBillDataRootTaskInputParam;
import kd.fi.v2.fah.task.params.input.SubmitProcessBillDataRequestTaskInputParam;

/**
 * 按输入参数构建单据处理任务
 */
public class FahDataProcessTaskFactory {

    private static final FahDataProcessTaskFactory instance = new FahDataProcessTaskFactory();

    public static FahDataProcessTaskFactory getInstance() {
        return instance;
    }

    public SubmitProcessBillDataRequestTask buildTaskInstance(SubmitProcessBillDataRequestTaskInputParam inputParam, ITaskStatusChangeListener listener) {
        return new SubmitProcessBillDataRequestTask(inputParam, listener);
    }

    /**
     * 按提交任务的任务类型构建单据类型根任务，无对应任务类型时返回 null
     */
    public AbstractProcessBillTypeDataRootTask buildTaskInstance(ProcessBillDataRootTaskInputParam inputParam, ITaskStatusChangeListener listener) {
        // Only task type 1 gets a root task; any other type, including null, returns null, so
        // callers must check the result.
        if (!SubmitProcessBillDataRequestTask.TASK_TYPE.equals(inputParam.getTaskType())) {
            return null;
        }
        return new AbstractProcessBillTypeDataRootTask(inputParam, listener);
    }
}
