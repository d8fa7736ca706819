/*
 * Checks the bill's new business voucher before general-ledger building. A missing period, or
 * unequal local debit and credit totals, marks the bill as an exception and stops general-ledger
 * voucher building. Either failure also adds an Error report and a warning log.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * 检查凭证头：须有记账期间，本位币借贷须平衡；不通过的业务凭证为异常凭证，不生成总账凭证
 */
public class CheckVoucherHeader extends AbstractSingleBillAction {

    public CheckVoucherHeader(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        BizVoucher voucher = billResult.getNewBizVoucher();
        // A period id of 0 ends the check here, so the balance check is skipped and only one
        // report is written.
        if (voucher.getPeriodId() == 0L) {
            fail(VoucherCheckItem.Other, ResManager.loadKDString("凭证日期没有对应的会计期间。", "CheckVoucherHeader_0", "fi-ai-mservice"));
            return;
        }
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        for (BizVoucherEntry row : voucher.getEntryRows()) {
            debit = debit.add(row.getLocalDebit());
            credit = credit.add(row.getLocalCredit());
        }
        // compareTo ignores scale, so totals of 10.0 and 10.00 count as equal.
        if (debit.compareTo(credit) != 0) {
            fail(VoucherCheckItem.Amount, ResManager.loadKDString("生成的凭证分录，借贷不平衡，检查不通过。", "CheckVoucherEntry_3", "fi-ai-mservice"));
        }
    }

    private void fail(VoucherCheckItem item, String message) {
        // skipBuildBizVch is not set, so later business-voucher steps still run for this bill.
        billResult.setExStatus(true);
        billResult.setSkipBuildGLVch(true);
        WriteReportDetail(item, VoucherErrLevel.Error, message);
        WriteWarnLog(message);
    }
}
