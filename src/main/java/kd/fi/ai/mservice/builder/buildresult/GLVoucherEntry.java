package kd.fi.ai.mservice.builder.buildresult;

/**
 * 总账凭证分录
 */
public class GLVoucherEntry extends VoucherEntryBase {
    private long forgid;
    private long fperiodid;
    private String sourceBillNo;

    public long getForgid() { return forgid; }
    public void setForgid(long forgid) { this.forgid = forgid; }
    public long getFperiodid() { return fperiodid; }
    public void setFperiodid(long fperiodid) { this.fperiodid = fperiodid; }
    public String getSourceBillNo() { return sourceBillNo; }
    public void setSourceBillNo(String sourceBillNo) { this.sourceBillNo = sourceBillNo; }
}
