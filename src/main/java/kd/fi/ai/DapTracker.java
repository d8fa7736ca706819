/*
 * Plain data holder for one row linking a source bill to a generated voucher, with getters and
 * setters only and no validation. Numeric ids default to 0 and the strings and date default to
 * null until set.
 */
package kd.fi.ai;

import java.util.Date;

/**
 * 源单与凭证的关系（ai_daptracker）
 */
public class DapTracker {
    private String billtype;
    private long sourcebillid;
    private Date createdate;
    private String vchtemplateid;
    private Long voucherid;
    private long orgid;
    private long periodid;
    private long booktypeid;
    private String oper;
    private String reoper;
    private String customkey;

    public String getBilltype() { return billtype; }
    public void setBilltype(String billtype) { this.billtype = billtype; }
    public long getSourcebillid() { return sourcebillid; }
    public void setSourcebillid(long sourcebillid) { this.sourcebillid = sourcebillid; }
    public Date getCreatedate() { return createdate; }
    public void setCreatedate(Date createdate) { this.createdate = createdate; }
    public String getVchtemplateid() { return vchtemplateid; }
    public void setVchtemplateid(String vchtemplateid) { this.vchtemplateid = vchtemplateid; }
    /**
     * The getter returns a boxed Long that is null until setVoucherid runs. The setter takes a
     * primitive long, so once the id is set it cannot go back to null.
     */
    public Long getVoucherid() { return voucherid; }
    public void setVoucherid(long voucherid) { this.voucherid = voucherid; }
    public long getOrgid() { return orgid; }
    public void setOrgid(long orgid) { this.orgid = orgid; }
    public long getPeriodid() { return periodid; }
    public void setPeriodid(long periodid) { this.periodid = periodid; }
    public long getBooktypeid() { return booktypeid; }
    public void setBooktypeid(long booktypeid) { this.booktypeid = booktypeid; }
    public String getOper() { return oper; }
    public void setOper(String oper) { this.oper = oper; }
    public String getReoper() { return reoper; }
    public void setReoper(String reoper) { this.reoper = reoper; }
    public String getCustomkey() { return customkey; }
    public void setCustomkey(String customkey) { this.customkey = customkey; }
}
