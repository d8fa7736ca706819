/*
 * One chosen book for a run: the book, business org and period ids, whether the period comes from
 * each bill, and the generation mode.
 */
package kd.fi.ai.mservice.builder;

import kd.fi.ai.builder.BuildVoucherType;

/**
 * 选定的账簿：账簿、业务组织、期间（可取自单据）及生成模式
 */
public class SelectedAcctBook {
    private long bookId;
    private long bizOrgId;
    /**
     * The ids are primitives and read 0 until set.
     */
    private long periodId;
    private boolean periodFromBill;
    /**
     * Defaults to generating both biz and GL vouchers.
     */
    private BuildVoucherType buildVoucherType = BuildVoucherType.BizAndGLVoucher;

    public long getBookId() { return bookId; }
    public void setBookId(long bookId) { this.bookId = bookId; }
    public long getBizOrgId() { return bizOrgId; }
    public void setBizOrgId(long bizOrgId) { this.bizOrgId = bizOrgId; }
    public long getPeriodId() { return periodId; }
    public void setPeriodId(long periodId) { this.periodId = periodId; }
    public boolean isPeriodFromBill() { return periodFromBill; }
    public void setPeriodFromBill(boolean periodFromBill) { this.periodFromBill = periodFromBill; }
    public BuildVoucherType getBuildVoucherType() { return buildVoucherType; }
    public void setBuildVoucherType(BuildVoucherType buildVoucherType) { this.buildVoucherType = buildVoucherType; }
}
