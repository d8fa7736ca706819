/*
 * Plain data holder for one row of the business-voucher middle table. It carries the source bill,
 * template, book type, organisation, period, operators, and both the business and the
 * general-ledger voucher ids. It has only getters and setters, with no checks.
 */
package kd.fi.ai;

import java.util.Date;

/**
 * 业务凭证中间表（ai_midlebizvoucher）的一行：延迟生成事件时先存业务凭证与总账凭证的对应
 */
public class MidleBizVoucher {
    /**
     * Every id here is a primitive long, so an unset id reads as 0; unlike DapTracker's voucherid,
     * there is no null state.
     */
    private long sourcebillid;
    private String billtype;
    private String vchtemplateid;
    private long bookTypeId;
    /**
     * Stays null until setCreateTime runs.
     */
    private Date createTime;
    private long orgId;
    private long periodId;
    private String opr;
    private String reoper;
    private String sourcebillno;
    private long voucherid;
    private long bizvoucherid;

    public long getSourcebillid() { return sourcebillid; }
    public void setSourcebillid(long sourcebillid) { this.sourcebillid = sourcebillid; }
    public String getBilltype() { return billtype; }
    public void setBilltype(String billtype) { this.billtype = billtype; }
    public String getVchtemplateid() { return vchtemplateid; }
    public void setVchtemplateid(String vchtemplateid) { this.vchtemplateid = vchtemplateid; }
    public long getBookTypeId() { return bookTypeId; }
    public void setBookTypeId(long bookTypeId) { this.bookTypeId = bookTypeId; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public long getPeriodId() { return periodId; }
    public void setPeriodId(long periodId) { this.periodId = periodId; }
    public String getOpr() { return opr; }
    public void setOpr(String opr) { this.opr = opr; }
    public String getReoper() { return reoper; }
    public void setReoper(String reoper) { this.reoper = reoper; }
    public String getSourcebillno() { return sourcebillno; }
    public void setSourcebillno(String sourcebillno) { this.sourcebillno = sourcebillno; }
    public long getVoucherid() { return voucherid; }
    public void setVoucherid(long voucherid) { this.voucherid = voucherid; }
    public long getBizvoucherid() { return bizvoucherid; }
    public void setBizvoucherid(long bizvoucherid) { this.bizvoucherid = bizvoucherid; }
}
