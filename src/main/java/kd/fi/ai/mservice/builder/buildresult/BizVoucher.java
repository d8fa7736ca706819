package kd.fi.ai.mservice.builder.buildresult;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * 业务凭证（ai_bizvoucher），由源单按凭证模板生成，再合并为总账凭证
 */
public class BizVoucher extends VoucherBase<BizVoucherEntry> {
    private String templateId;
    private long glVoucherId;
    private boolean buildGlVoucher;
    private boolean error;
    private String vdescription;

    public String getTemplateId() { return templateId; }
    public void setTemplateId(String templateId) { this.templateId = templateId; }
    public long getGlVoucherId() { return glVoucherId; }
    public void setGlVoucherId(long glVoucherId) { this.glVoucherId = glVoucherId; }
    public void setBuildGlVoucher(boolean buildGlVoucher) { this.buildGlVoucher = buildGlVoucher; }
    public boolean isError() { return error; }
    public void setError(boolean error) { this.error = error; }
    public void setVdescription(String vdescription) { this.vdescription = vdescription; }

    /** 按 ai_bizvoucher 的字段名装载已保存的业务凭证 */
    public void setOrg(long orgId) { setOrgId(orgId); }
    public void setBook(long bookId) { setBookId(bookId); }
    public void setBooktype(long bookTypeId) { setBookTypeId(bookTypeId); }
    public void setPeriod(long periodId) { setPeriodId(periodId); }
    public void setVouchertype(long vchTypeId) { setVchTypeId(vchTypeId); }
    public void setEntryentity(java.util.List<BizVoucherEntry> rows) { getEntryRows().clear(); getEntryRows().addAll(rows); }

    @Override
    public DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskContext) {
        DynamicObject vch = new DynamicObject(EntityMetadataCache.getDataEntityType("ai_bizvoucher"));
        vch.set("id", getId());
        vch.set("billno", getNumber());
        vch.set("org", getOrgId());
        vch.set("book", getBookId());
        vch.set("booktype", getBookTypeId());
        vch.set("period", getPeriodId());
        vch.set("vouchertype", getVchTypeId());
        vch.set("bizdate", getBizDate());
        vch.set("bookeddate", getBookedDate());
        vch.set("sourcebill", getSourceBill());
        vch.set("sourcebillid", getSourceBillId());
        vch.set("sourcebillno", getSourceBillNo());
        vch.set("templateid", templateId);
        vch.set("glvoucherid", glVoucherId);
        vch.set("buildglvoucher", buildGlVoucher);
        vch.set("description", getDescription());
        vch.set("vdescription", vdescription);
        vch.set("createtime", getCreateTime());
        vch.set("debitlocamount", getDebitlocamount());
        vch.set("creditlocamount", getCreditlocamount());
        DynamicObjectCollection entries = vch.getDynamicObjectCollection("entryentity");
        for (BizVoucherEntry row : getEntryRows()) {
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
            e.set("maincfitem", row.getMaincfitemID());
            e.set("maincfamount", row.getMaincfamount());
            e.set("glvoucherentryid", row.getGLVoucherEntryID());
        }
        return vch;
    }
}
