/*
 * Creates the business-voucher entry rows for one bill unless the task reports
 * isBuildBizvoucherFromMidle. It handles each compiled, enabled and not skipped template entry of
 * the bill's group. For each one it takes this bill's rows from the entry's selected source entity
 * and keeps the rows that pass the entry filter. It appends one BizVoucherEntry per kept row to
 * the bill's new voucher. Each row is filled by the entry's formula handles in this order:
 * description, currency, rate, amounts and direction, quantity, price, extension fields, then
 * account, cash flow and assist data.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.MainAsstGetHandle;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.mservice.util.BuildVoucherUtils;

/**
 * 按业务分组的各分录生成业务凭证分录：分录取数实体的每个数据行（通过分录条件的）生成一行，
 * 取摘要、币别、汇率、金额、方向、数量单价、科目及核算维度、现金流量
 */
public class BuildVoucherEntry extends AbstractSingleBillAction {

    public BuildVoucherEntry(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        if (taskContext.isBuildBizvoucherFromMidle()) {
            return;
        }
        TplGroupCompiler group = billResult.getTplGroupCompiler();
        for (TplEntryCompiler entry : group.getTplEntryCompilers()) {
            if (entry.isCompileError() || !entry.getVchTempEntry().getIsuse() || BuildVoucherUtils.isSkipGenerate(taskContext, entry)) {
                continue;
            }
            // A missing entity, or no rows for this bill, skips the template entry without a
            // report.
            SelectedSourceEntity selected = taskResult.getSelectedEntities().get(entry.getSourceEntityKey(entry, taskContext.getTemplate()));
            List<DynamicObject> rows = selected == null ? null : selected.getSourceRows().get(billContext.getSrcBillId());
            if (rows == null) {
                continue;
            }
            // Main-entity rows use their id field as key; other entities use the entity's
            // primary-key property.
            boolean isMain = selected.getEntityType() == taskContext.getSrcEntityType();
            // Keys already used within this template entry, so a repeated source row gives only
            // one voucher entry. Another template entry may still use the same row.
            Set<String> created = new HashSet<>();
            int seq = 0;
            for (DynamicObject row : rows) {
                String entryId = isMain ? row.getString("id") : String.valueOf(selected.getEntryPKProperty().getValueFast(row));
                if (created.contains(entryId) || !entry.getCheckFilterHandle().GetVchFldValue(selected.getFldProperties(), row, null)) {
                    continue;
                }
                // seq starts at 0 for each template entry and counts only created rows, so
                // filtered rows leave no gaps.
                billResult.getNewBizVoucher().getEntryRows().add(createEntryRow(group, entry, selected.getFldProperties(), row, entryId, seq++));
                created.add(entryId);
            }
        }
    }

    private BizVoucherEntry createEntryRow(TplGroupCompiler group, TplEntryCompiler entry, Map<String, DynamicProperty> props,
                                           DynamicObject row, String entryId, int seq) {
        BizVoucher voucher = billResult.getNewBizVoucher();
        AcctBookInfo book = taskContext.getBookInfo();
        BizVoucherEntry e = new BizVoucherEntry();
        e.setUniqueKey(entryId);
        e.setSeq(seq);
        e.setTmpGuid(UUID.randomUUID().toString());
        e.setTplEntryId(entry.getVchTempEntry().getId());
        e.setTplEntrySeq(entry.getVchTempEntry().getSeq());
        e.setAutomatic(true);
        e.setAutoBal(entry.getVchTempEntry().isAutoBal());
        String description = entry.getDescriptionGetHandle().GetVchFldValue(props, row, null);
        // Only null falls back to the header's description; an empty string is kept.
        e.setDescription(description == null ? voucher.getDescription() : description);
        e.setEntryBizDate(voucher.getBizDate());

        Long currency = toLong(entry.getCurrencyGetHandle().GetVchFldValue(props, row, null));
        // A null or 0 currency falls back to the book currency.
        e.setOriCurrencyId(currency == null || currency == 0L ? book.getCyId() : currency);
        BigDecimal rate = toDecimal(entry.getRateGetHandle().GetVchFldValue(props, row, null));
        if (rate == null) {
            // Without a formula rate, the rate is 1 when the currency compares equal to the book
            // currency. Otherwise it is the newest rate effective on the booked date in the book's
            // exchange table.
            rate = e.getOriCurrencyId() == book.getCyId() ? BigDecimal.ONE
                    : BaseDataLoader.loadExchangeRate(context, book.getExchangeTableID(), e.getOriCurrencyId(), book.getCyId(), voucher.getBookedDate());
        }
        // A rate that is still missing becomes 0, so derived local amounts are 0.
        e.setLocalExchangeRate(rate == null ? BigDecimal.ZERO : rate);
        // Auto-balance rows start at 0; UpdateVoucherEntry fills them later.
        BigDecimal ori = e.isAutoBal() ? BigDecimal.ZERO : nz(toDecimal(entry.getOriAmountGetHandle().GetVchFldValue(props, row, null)));
        BigDecimal local = e.isAutoBal() ? BigDecimal.ZERO : toDecimal(entry.getLocalAmountGetHandle().GetVchFldValue(props, row, null));
        // Derived only when the local formula gives nothing: original 10.005 at rate 1 gives
        // 10.01, rounded half-up to two places.
        if (local == null) {
            local = ori.multiply(e.getLocalExchangeRate()).setScale(2, RoundingMode.HALF_UP);
        }
        // Any dc other than "-1", null included, means debit; the amounts go to that side and the
        // other side is 0.
        boolean debit = !"-1".equals(entry.getVchTempEntry().getDc());
        e.setDcDirectory(debit ? 1 : -1);
        e.setOriDebit(debit ? ori : BigDecimal.ZERO);
        e.setLocalDebit(debit ? local : BigDecimal.ZERO);
        e.setOriCredit(debit ? BigDecimal.ZERO : ori);
        e.setLocalCredit(debit ? BigDecimal.ZERO : local);
        e.setQty(nz(toDecimal(entry.getQtyGetHandle().GetVchFldValue(props, row, null))));
        e.setPrice(nz(toDecimal(entry.getPriceGetHandle().GetVchFldValue(props, row, null))));
        for (Map.Entry<String, FormulaGetHandle<Object>> ext : entry.getExtFieldHandles().entrySet()) {
            e.getExpandFieldValue().put(ext.getKey(), ext.getValue().GetVchFldValue(props, row, null));
        }

        // The shared account handler runs after amounts and direction are set on the row; extRow
        // is passed as null.
        taskResult.getSetValueHelper().getAccountSetHandle().SetEntryFieldValue(billContext, billResult, group, entry, voucher, e, props, row, null);

        Long cashflowItem = toLong(entry.getCashflowGetHandle().GetVchFldValue(props, row, null));
        e.setMaincfitemID(cashflowItem == null ? 0L : cashflowItem);
        MainAsstGetHandle mainAsst = entry.getMainAsstGetHandle();
        // The handle is shared across rows, so the booked date is set on it before each use.
        mainAsst.setBookDate(voucher.getBookedDate());
        // Main assist data is set only when there is a cash flow item and at least one item
        // compiler.
        if (e.getMaincfitemID() != 0L && !mainAsst.getAcctItemCompilers().isEmpty()) {
            e.setMainGrpFlexData(mainAsst.GetVchFldValue(props, row, null));
        }
        e.setComAssist(entry.getComAssistHandle().GetVchFldValue(props, row, null));
        return e;
    }

    private static Long toLong(Object value) {
        // Base-data objects become their primary key; anything not numeric, strings included,
        // gives null.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Numbers other than BigDecimal pass through toString, so a Double 0.1 becomes exactly
        // 0.1.
        return value instanceof Number ? new BigDecimal(value.toString()) : null;
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
