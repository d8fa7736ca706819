/*
 * Totals the local debit and credit of the bill's voucher entries onto the header. It renumbers
 * the entries from 1 in list order. It copies the bill's exception flag and general-ledger skip
 * flag onto the voucher.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * 完成凭证头：本位币借贷合计、分录序号，检查未通过时标为异常凭证
 */
public class UpdateVoucherHeader extends AbstractSingleBillAction {

    public UpdateVoucherHeader(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        BizVoucher voucher = billResult.getNewBizVoucher();
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        // Replaces the 0-based seq from BuildVoucherEntry with 1-based numbers across all template
        // entries.
        int seq = 1;
        for (BizVoucherEntry row : voucher.getEntryRows()) {
            debit = debit.add(row.getLocalDebit());
            credit = credit.add(row.getLocalCredit());
            row.setSeq(seq++);
        }
        voucher.setDebitlocamount(debit);
        voucher.setCreditlocamount(credit);
        voucher.setError(billResult.isExStatus());
        voucher.setBuildGlVoucher(!billResult.isSkipBuildGLVch());
    }
}
