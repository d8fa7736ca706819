/*
 * Supports merging general-ledger voucher entries. CreateEntryGroupKey builds the key rows are
 * grouped by, MergeVchEntryRow adds a row into the target that shares its key, and MergeHead adds
 * attachment counts. The merge option given at construction shapes the key. It also decides
 * whether debit and credit are netted and whether the rate is recomputed. A null option is
 * replaced by a default VchTplEntryMergeOption.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntryGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.VoucherBase;

/**
 * 凭证合并：分录合并键（按模板的分录合并选项），合并分录金额，合并凭证头
 */
public class UnionGLVoucherHelper {
    private final AcctBookInfo bookInfo;
    private final VchTplEntryMergeOption mergeOption;

    public UnionGLVoucherHelper(AcctBookInfo bookInfo, VchTplEntryMergeOption mergeOption) {
        this.bookInfo = bookInfo;
        this.mergeOption = mergeOption == null ? new VchTplEntryMergeOption() : mergeOption;
    }

    public GLVoucherEntryGroupKey CreateEntryGroupKey(IVoucher<?> voucher, IVoucherEntry row) {
        // A null rate or price becomes 0, so such rows group with rows holding 0. The exchange
        // table comes from the book, not the row.
        return new GLVoucherEntryGroupKey("", row.getDescription(), row.getAccountId(), row.getAssgrpId(), row.getIllusGroupId(),
                row.getIllusGrpId(), row.getOriCurrencyId(), bookInfo.getExchangeTableID(), nz(row.getLocalExchangeRate()),
                row.getDcDirectory(), null, row.getUnitId(), nz(row.getPrice()), row.getMaincfitemID(), row.getSupcfitemID(),
                mergeOption, row.getComAssist(), row.getExpireDate(), row.getEntryBizDate(), row.getExpandFieldValue(), row.getBusinessNum());
    }

    /**
     * 合并分录：金额、数量、现金流量金额相加；借贷合并时按净额定方向，汇率合并时按合并后金额重算汇率
     */
    public void MergeVchEntryRow(IVoucher<?> voucher, GLVoucherEntry target, IVoucherEntry src) {
        // Null amounts count as 0 on both sides before adding.
        target.setOriDebit(nz(target.getOriDebit()).add(nz(src.getOriDebit())));
        target.setOriCredit(nz(target.getOriCredit()).add(nz(src.getOriCredit())));
        target.setLocalDebit(nz(target.getLocalDebit()).add(nz(src.getLocalDebit())));
        target.setLocalCredit(nz(target.getLocalCredit()).add(nz(src.getLocalCredit())));
        target.setQty(nz(target.getQty()).add(nz(src.getQty())));
        target.setMaincfamount(nz(target.getMaincfamount()).add(nz(src.getMaincfamount())));
        target.setSupcfamount(nz(target.getSupcfamount()).add(nz(src.getSupcfamount())));
        target.setMaincforiamount(nz(target.getMaincforiamount()).add(nz(src.getMaincforiamount())));
        target.setSuppcforiamount(nz(target.getSuppcforiamount()).add(nz(src.getSuppcforiamount())));
        // Nets the sides and sets direction by the local sign. Local debit 100 and credit 30, with
        // original 50 and 20, become local debit 70 and original debit 30.
        if (mergeOption.isDcMerge()) {
            BigDecimal local = target.getLocalDebit().subtract(target.getLocalCredit());
            BigDecimal ori = target.getOriDebit().subtract(target.getOriCredit());
            // A zero local net counts as debit.
            boolean debit = local.signum() >= 0;
            target.setDcDirectory(debit ? 1 : -1);
            target.setLocalDebit(debit ? local : BigDecimal.ZERO);
            target.setLocalCredit(debit ? BigDecimal.ZERO : local.negate());
            target.setOriDebit(debit ? ori : BigDecimal.ZERO);
            target.setOriCredit(debit ? BigDecimal.ZERO : ori.negate());
        }
        if (mergeOption.isExchangeRateMerge()) {
            BigDecimal ori = target.getOriDebit().add(target.getOriCredit());
            // A zero original total leaves the rate unchanged instead of dividing. Local 650 over
            // original 100 gives 6.5000000000.
            if (ori.signum() != 0) {
                target.setLocalExchangeRate(target.getLocalDebit().add(target.getLocalCredit()).divide(ori, 10, RoundingMode.HALF_UP));
            }
        }
    }

    /**
     * 合并凭证头：附件数相加
     */
    public void MergeHead(GLVoucher target, IVoucher<?> src) {
        // Adding a voucher to itself is skipped, and sources that are not VoucherBase add nothing.
        if (src != target && src instanceof VoucherBase) {
            target.setAttachment(target.getAttachment() + ((VoucherBase<?>) src).getAttachment());
        }
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
