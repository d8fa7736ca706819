package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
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

    public Long getTemplateId() {
        return templateId == null || templateId.isEmpty() ? 0L : Long.valueOf(templateId);
    }

    @Override
    public DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskContext) {
        DynamicObject vch = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_voucher"));
        vch.set("id", getId());
        vch.set("billno", getNumber());
        vch.set("org", getOrgId());
        vch.set("book", getBookId());
        vch.set("booktype", getBookTypeId());
        vch.set("period", getPeriodId());
        vch.set("vouchertype", getVchTypeId());
        vch.set("localcur", getLocalCurrencyId());
        vch.set("bizdate", getBizDate());
        vch.set("bookeddate", getBookedDate());
        vch.set("billstatus", billStatus);
        vch.set("sourcetype", sourceType);
        vch.set("sourcebill", getSourceBill());
        vch.set("sourcebillid", getSourceBillId());
        vch.set("attachment", getAttachment());
        vch.set("description", getDescription());
        vch.set("creator", getCreatorId());
        vch.set("createtime", getCreateTime());
        vch.set("modifier", getModifierId());
        vch.set("modifytime", getModifyTime());
        vch.set("debitlocamount", getDebitlocamount());
        vch.set("creditlocamount", getCreditlocamount());
        DynamicObjectCollection entries = vch.getDynamicObjectCollection("entries");
        for (GLVoucherEntry row : getEntryRows()) {
            DynamicObject e = entries.addNew();
            e.set("id", row.getEntryId());
            e.set("seq", row.getSeq());
            e.set("edescription", row.getDescription());
            e.set("account", row.getAccountId());
            e.set("assgrp", row.getAssgrpId());
            e.set("currency", row.getOriCurrencyId());
            e.set("localrate", row.getLocalExchangeRate());
            e.set("entrydc", String.valueOf(row.getDcDirectory()));
            e.set("debitori", row.getOriDebit());
            e.set("creditori", row.getOriCredit());
            e.set("debitlocal", row.getLocalDebit());
            e.set("creditlocal", row.getLocalCredit());
            e.set("quantity", row.getQty());
            e.set("price", row.getPrice());
            e.set("measureunit", row.getUnitId());
            e.set("maincfitem", row.getMaincfitemID());
            e.set("maincfamount", row.getMaincfamount());
            e.set("supcfitem", row.getSupcfitemID());
            e.set("supcfamount", row.getSupcfamount());
            e.set("expiredate", row.getExpireDate());
            e.set("bizdate", row.getEntryBizDate());
            e.set("businessnum", row.getBusinessNum());
        }
        return vch;
    }
}
