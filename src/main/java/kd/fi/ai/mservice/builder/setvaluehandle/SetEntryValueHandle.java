/*
 * Base for handlers that fill a group of fields on one business-voucher entry row from one source
 * row. Subclasses implement SetEntryFieldValue. The constructor keeps the task context, task
 * result and compiler, plus the build context read from the task context, so taskContext must be
 * non-null. Problems found while filling are recorded through writeReportDetail against the
 * current bill.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.VoucherOnlineDocument;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

/**
 * 按源单行填写业务凭证分录的一组字段
 */
public abstract class SetEntryValueHandle {
    protected ISingleTaskContext taskContext;
    protected SingleTaskResult taskResult;
    protected IBuildVchContext context;
    protected TplCompiler tplCompiler;

    public SetEntryValueHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        this.taskContext = taskContext;
        this.taskResult = taskResult;
        // Read once from the task context, so subclasses share the same build context and its
        // reporter.
        this.context = taskContext.getBuildVchContext();
        this.tplCompiler = tplCompiler;
    }

    /**
     * Called once per entry row; extRow may be null, as BuildVoucherEntry passes null for it.
     */
    public abstract void SetEntryFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler,
                                            TplEntryCompiler tplEntryCompiler, BizVoucher voucherHeader, BizVoucherEntry voucherEntryRow,
                                            Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow);

    protected void writeReportDetail(ISingleBillContext billContext, SingleBillResult billResult, VoucherCheckItem checkItem,
                                     VoucherErrLevel errLevel, String message, VoucherOnlineDocument document) {
        BizVoucher voucher = billResult.getNewBizVoucher();
        // The source bill number comes from the bill's new business voucher, so it is null when no
        // voucher exists yet. The build voucher type is sent as its value turned into a string.
        context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(), billContext.getSrcBillId(),
                voucher == null ? null : voucher.getSourceBillNo(), taskContext.getTemplate().getId(), checkItem, errLevel, message,
                taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue() + "", document);
    }
}
