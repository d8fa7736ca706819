/*
 * Base for the steps of one build task. Do runs DoAction only while the task result is not marked
 * to skip later actions, so a step setting that flag stops every step after it. Log lines carry
 * the task id, and info lines appear only when the task asks to show info.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.VoucherOnlineDocument;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * 单个生成任务的处理步骤
 */
public abstract class AbstractSingleTaskAction {
    private static final Log log = LogFactory.getLog(AbstractSingleTaskAction.class);

    protected ISingleTaskContext taskContext;
    protected SingleTaskResult taskResult;
    protected IBuildVchContext context;

    public AbstractSingleTaskAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        this.taskContext = taskContext;
        this.taskResult = taskResult;
        this.context = taskContext.getBuildVchContext();
    }

    public void Do() {
        if (!taskResult.isSkipNextAction()) {
            DoAction();
        }
    }

    protected void DoAction() {
    }

    protected void WriteInfoLog(String message) {
        if (taskContext.getShowInfo()) {
            log.info("--DAP--task " + taskContext.getTaskId() + ":" + message);
        }
    }

    protected void WriteErrorLog(String message) {
        log.error("--DAP--task " + taskContext.getTaskId() + ":" + message);
    }

    protected void WriteErrorLog(Throwable e) {
        log.error("--DAP--task " + taskContext.getTaskId(), e);
    }

    /**
     * 记一条任务级错误报告并立即保存
     */
    protected void addAndSaveErrorReport(VoucherCheckItem checkItem, String message, VoucherOnlineDocument document) {
        // The bill id is 0 and the bill number null, as the entry concerns the whole task. A task
        // without a template reports a null template id.
        context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(), 0L, null,
                taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(), checkItem, VoucherErrLevel.Error,
                message, taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue() + "", document);
        context.getReporter().SaveReoprt("gl");
    }
}
