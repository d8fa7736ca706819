/*
 * Fills the bill's auto-balance entry with the local difference of all other entries. Only the
 * first auto-balance row is filled. Further auto-balance rows are left unchanged and are also left
 * out of the balance.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * 更新分录：自动平衡分录取其余分录的借贷差额（按本位币，汇率为 1 时原币同本位币）
 */
public class UpdateVoucherEntry extends AbstractSingleBillAction {

    public UpdateVoucherEntry(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        BigDecimal balance = BigDecimal.ZERO;
        BizVoucherEntry autoBalRow = null;
        for (BizVoucherEntry row : billResult.getNewBizVoucher().getEntryRows()) {
            if (row.isAutoBal()) {
                autoBalRow = autoBalRow == null ? row : autoBalRow;
                continue;
            }
            balance = balance.add(row.getLocalDebit()).subtract(row.getLocalCredit());
        }
        if (autoBalRow == null) {
            return;
        }
        // The balance is debit minus credit of the other rows: debit 100 and credit 40 give 60. A
        // debit auto row then gets -60 and a credit auto row gets 60.
        BigDecimal amount = autoBalRow.getDcDirectory() == 1 ? balance.negate() : balance;
        BigDecimal rate = autoBalRow.getLocalExchangeRate();
        // The original amount is local divided by the row's rate, to two decimals; a null or zero
        // rate copies the local amount.
        BigDecimal ori = rate != null && rate.signum() != 0 ? amount.divide(rate, 2, java.math.RoundingMode.HALF_UP) : amount;
        if (autoBalRow.getDcDirectory() == 1) {
            autoBalRow.setLocalDebit(amount);
            autoBalRow.setOriDebit(ori);
        } else {
            autoBalRow.setLocalCredit(amount);
            autoBalRow.setOriCredit(ori);
        }
    }
}
