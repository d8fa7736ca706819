/*
 * Holds a business voucher built from a source bill. It adds template, general-ledger link, build
 * and error flags and a voucher description to the shared header in VoucherBase. The lower-case
 * setters route saved field names onto the base setters. toDynamicObjectVoucher reuses the shared
 * packing, then writes the fields only this voucher carries.
 */
package kd.fi.ai.mservice.builder.buildresult;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
    /**
     * Replaces the rows in place because VoucherBase keeps its row list final. Passing
     * getEntryRows() itself would clear that list before addAll, so it would end up empty.
     */
    public void setEntryentity(java.util.List<BizVoucherEntry> rows) { getEntryRows().clear(); getEntryRows().addAll(rows); }

    @Override
    public DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskContext) {
        DynamicObject vch = toDynamicObject("ai_bizvoucher", "entryentity");
        vch.set("sourcebillno", getSourceBillNo());
        vch.set("templateid", templateId);
        vch.set("glvoucherid", glVoucherId);
        vch.set("buildglvoucher", buildGlVoucher);
        vch.set("vdescription", vdescription);
        DynamicObjectCollection entries = vch.getDynamicObjectCollection("entryentity");
        // Row i of the package pairs with row i of getEntryRows(), because toDynamicObject adds
        // one package row per entry in list order. Each row gets its general-ledger entry id,
        // which is 0 when none was set.
        for (int i = 0; i < entries.size(); i++) {
            BizVoucherEntry row = getEntryRows().get(i);
            DynamicObject e = entries.get(i);
            e.set("glvoucherentryid", row.getGLVoucherEntryID());
        }
        return vch;
    }
}
