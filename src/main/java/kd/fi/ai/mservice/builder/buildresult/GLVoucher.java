/*
 * Holds a general-ledger voucher in memory and packs it into a gl_voucher data package for saving.
 * toDynamicObjectVoucher first lets VoucherBase write the shared header and entry fields. It then
 * adds the fields only this voucher carries, matching package rows to entry rows by position. No
 * equals or hashCode is declared, so maps keyed by these objects compare them by identity.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * 总账凭证（内存对象），保存时转为 gl_voucher 数据包。equals/hashCode 保持对象同一性。
 */
public class GLVoucher extends VoucherBase<GLVoucherEntry> {
    private String billStatus;
    private String sourceType;
    private String templateId;
    private GLVoucherUnionType unionType;
    private GLVoucherGroupKey groupKey;
    /**
     * These start at zero rather than null, so callers can add to them directly. They are separate
     * from the debit and credit totals written into the package.
     */
    private BigDecimal debitlocamount_saved = BigDecimal.ZERO;
    private BigDecimal creditlocamount_saved = BigDecimal.ZERO;

    public void setBillStatus(String billStatus) { this.billStatus = billStatus; }
    public void setSourceType(String sourceType) { this.sourceType = sourceType; }
    public void setTemplateId(String templateId) { this.templateId = templateId; }
    public GLVoucherUnionType getUnionType() { return unionType; }
    public void setUnionType(GLVoucherUnionType unionType) { this.unionType = unionType; }
    public GLVoucherGroupKey getGroupKey() { return groupKey; }
    public void setGroupKey(GLVoucherGroupKey groupKey) { this.groupKey = groupKey; }
    public BigDecimal getDebitlocamount_saved() { return debitlocamount_saved; }
    public void setDebitlocamount_saved(BigDecimal v) { this.debitlocamount_saved = v; }
    public BigDecimal getCreditlocamount_saved() { return creditlocamount_saved; }
    public void setCreditlocamount_saved(BigDecimal v) { this.creditlocamount_saved = v; }

    /**
     * Turns the stored string into a number: null or empty gives 0, and "123" gives 123. Text that
     * is not a whole number makes Long.valueOf throw NumberFormatException.
     */
    public Long getTemplateId() {
        return templateId == null || templateId.isEmpty() ? 0L : Long.valueOf(templateId);
    }

    @Override
    public DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskContext) {
        DynamicObject vch = toDynamicObject("gl_voucher", "entries");
        vch.set("localcur", getLocalCurrencyId());
        vch.set("billstatus", billStatus);
        vch.set("sourcetype", sourceType);
        vch.set("attachment", getAttachment());
        vch.set("creator", getCreatorId());
        vch.set("modifier", getModifierId());
        vch.set("modifytime", getModifyTime());
        DynamicObjectCollection entries = vch.getDynamicObjectCollection("entries");
        // Relies on toDynamicObject having added exactly one package row per entry in list order,
        // so index i on both sides refers to the same entry.
        for (int i = 0; i < entries.size(); i++) {
            GLVoucherEntry row = getEntryRows().get(i);
            DynamicObject e = entries.get(i);
            e.set("quantity", row.getQty());
            e.set("price", row.getPrice());
            e.set("measureunit", row.getUnitId());
            e.set("supcfitem", row.getSupcfitemID());
            e.set("supcfamount", row.getSupcfamount());
            e.set("expiredate", row.getExpireDate());
            e.set("bizdate", row.getEntryBizDate());
            e.set("businessnum", row.getBusinessNum());
        }
        return vch;
    }
}
