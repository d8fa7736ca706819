/*
 * Base for the per-bill steps of a build task. A step is built once with task-level context, then
 * Do is called for each bill. Do stores the bill context and result in fields and runs DoAction
 * unless the bill is already marked to skip business-voucher building. A step that sets that flag
 * therefore stops every later step for that bill. The log and report helpers read the current bill
 * from those fields, so they work only during or after Do.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.VoucherOnlineDocument;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * 单张源单的处理步骤；业务凭证不再生成的单据跳过后续步骤
 */
public abstract class AbstractSingleBillAction {
    private static final Log log = LogFactory.getLog(AbstractSingleBillAction.class);

    protected ISingleTaskContext taskContext;
    protected SingleTaskResult taskResult;
    protected IBuildVchContext context;
    protected ISingleBillContext billContext;
    protected SingleBillResult billResult;

    /**
     * Leaves taskContext, taskResult and context null, and the log and report helpers dereference
     * them.
     */
    public AbstractSingleBillAction() {
    }

    public AbstractSingleBillAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        this.taskContext = taskContext;
        this.taskResult = taskResult;
        this.context = taskContext.getBuildVchContext();
    }

    public void Do(ISingleBillContext billContext, SingleBillResult billResult) {
        this.billContext = billContext;
        this.billResult = billResult;
        if (!billResult.isSkipBuildBizVch()) {
            DoAction();
        }
    }

    protected void DoAction() {
    }

    protected void WriteInfoLog(String message) {
        // Info lines are written only when the task asks to show info; warnings and errors are
        // always logged.
        if (taskContext.getShowInfo()) {
            log.info("--DAP--bill " + billContext.getSrcBillId() + ":" + message);
        }
    }

    protected void WriteWarnLog(String message) {
        log.warn("--DAP--bill " + billContext.getSrcBillId() + ":" + message);
    }

    protected void WriteErrorLog(Throwable e) {
        log.error("--DAP--bill " + billContext.getSrcBillId(), e);
    }

    protected void WriteReportDetail(VoucherCheckItem checkItem, VoucherErrLevel errLevel, String message) {
        WriteReportDetail(checkItem, errLevel, message, VoucherOnlineDocument.NONE);
    }

    protected void WriteReportDetail(VoucherCheckItem checkItem, VoucherErrLevel errLevel, String message, VoucherOnlineDocument document) {
        // The bill number comes from the new business voucher and is null when none exists.
        BizVoucher voucher = billResult.getNewBizVoucher();
        context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(), billContext.getSrcBillId(),
                voucher == null ? null : voucher.getSourceBillNo(), taskContext.getTemplate().getId(), checkItem, errLevel, message,
                taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue() + "", document);
    }
}
