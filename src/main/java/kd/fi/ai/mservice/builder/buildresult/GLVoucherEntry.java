/*
 * Holds one general-ledger voucher entry, adding the owning voucher id, organisation, period and
 * source bill number to the shared entry fields.
 */
package kd.fi.ai.mservice.builder.buildresult;

/**
 * 总账凭证分录
 */
public class GLVoucherEntry extends VoucherEntryBase {
    private long id;
    private long forgid;
    private long fperiodid;
    private String sourceBillNo;

    /** 分录所属的总账凭证id */
    public long getId() { return id; }
    /**
     * Kept apart from the inherited entryId, which is what toDynamicObject writes as the row id.
     */
    public void setId(long voucherId) { this.id = voucherId; }
    public void setForgid(long forgid) { this.forgid = forgid; }
    public void setFperiodid(long fperiodid) { this.fperiodid = fperiodid; }
    public String getSourceBillNo() { return sourceBillNo; }
    public void setSourceBillNo(String sourceBillNo) { this.sourceBillNo = sourceBillNo; }
}
