/*
 * Mutable holder for one accounting book's settings during voucher generation. It covers
 * organisations, currencies, the account table, the chosen period or date range, the build mode
 * and a set of switches. It also keeps a map of source-bill info keyed by string. setCurrentPeriod
 * fills the current period's id and dates from one period object in a single step, while separate
 * setters allow each of the three to be set alone. No method checks that the values agree with
 * each other.
 */
package kd.fi.ai.builder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 账簿信息：核算组织、本位币、科目表、选定期间、生成模式等
 */
public class AcctBookInfo {
    /**
     * Ids are primitive longs, so any unset id reads as 0.
     */
    private long bookId;
    private long bizOrgId;
    private String bookName;
    private long cyId;
    private long acctPolicyCyId;
    private long bookTypeId;
    private long acctOrgId;
    private long accountTableId;
    private String accountTableName;
    /**
     * The selected period and the selected date range are separate fields, and nothing here ties
     * one to the other.
     */
    private long selectPeriodId;
    private Date selectDateStart;
    private Date selectDateEnd;
    /**
     * Defaults to BizAndGLVoucher until setBuildVoucherType runs.
     */
    private BuildVoucherType buildVoucherType = BuildVoucherType.BizAndGLVoucher;
    private boolean coverGLVoucher;
    private long periodTypeId;
    private long currentPeriodId;
    private Date currentPeriodBeginDate;
    private Date currentPeriodEndDate;
    private long exchangeTableID;
    /**
     * Every boolean switch defaults to false.
     */
    private boolean enable;
    private boolean budget;
    private boolean mergeEntryRow;
    private boolean need_del_cashFlowItem;
    /**
     * Final and has no setter, so the map is created once. Callers add to it through
     * getSourceBills, and every holder of the returned map sees the same entries.
     */
    private final Map<String, SourceBillInfo> sourceBills = new HashMap<>();

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public long getBizOrgId() {
        return bizOrgId;
    }

    public void setBizOrgId(long bizOrgId) {
        this.bizOrgId = bizOrgId;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public long getCyId() {
        return cyId;
    }

    public void setCyId(long cyId) {
        this.cyId = cyId;
    }

    public void setAcctPolicyCyId(long acctPolicyCyId) {
        this.acctPolicyCyId = acctPolicyCyId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public String getAccountTableName() {
        return accountTableName;
    }

    public void setAccountTableName(String accountTableName) {
        this.accountTableName = accountTableName;
    }

    public long getSelectPeriodId() {
        return selectPeriodId;
    }

    public void setSelectPeriodId(long selectPeriodId) {
        this.selectPeriodId = selectPeriodId;
    }

    public Date getSelectDateStart() {
        return selectDateStart;
    }

    public void setSelectDateStart(Date selectDateStart) {
        this.selectDateStart = selectDateStart;
    }

    public Date getSelectDateEnd() {
        return selectDateEnd;
    }

    public void setSelectDateEnd(Date selectDateEnd) {
        this.selectDateEnd = selectDateEnd;
    }

    public BuildVoucherType getBuildVoucherType() {
        return buildVoucherType;
    }

    public void setBuildVoucherType(BuildVoucherType buildVoucherType) {
        this.buildVoucherType = buildVoucherType;
    }

    public void setCoverGLVoucher(boolean coverGLVoucher) {
        this.coverGLVoucher = coverGLVoucher;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    /**
     * These three setters change the current period's parts one at a time, whereas
     * setCurrentPeriod sets all three from one period object.
     */
    public void setCurrentPeriodId(long currentPeriodId) {
        this.currentPeriodId = currentPeriodId;
    }

    public void setCurrentPeriodBeginDate(Date currentPeriodBeginDate) {
        this.currentPeriodBeginDate = currentPeriodBeginDate;
    }

    public void setCurrentPeriodEndDate(Date currentPeriodEndDate) {
        this.currentPeriodEndDate = currentPeriodEndDate;
    }

    /**
     * 当前期间取自账簿的 curperiod 基础资料
     */
    public void setCurrentPeriod(DynamicObject period) {
        // A null period returns early and leaves the current id and dates as they were.
        if (period == null) {
            return;
        }
        // getPkValue returns an Object, and the cast to long unboxes it. The cast throws unless
        // the key is a non-null Long.
        this.currentPeriodId = (long) period.getPkValue();
        this.currentPeriodBeginDate = period.getDate("begindate");
        this.currentPeriodEndDate = period.getDate("enddate");
    }

    public long getExchangeTableID() {
        return exchangeTableID;
    }

    public void setExchangeTableID(long exchangeTableID) {
        this.exchangeTableID = exchangeTableID;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isBudget() {
        return budget;
    }

    public void setBudget(boolean budget) {
        this.budget = budget;
    }

    public boolean isMergeEntryRow() {
        return mergeEntryRow;
    }

    public boolean isNeed_del_cashFlowItem() {
        return need_del_cashFlowItem;
    }

    public Map<String, SourceBillInfo> getSourceBills() {
        return sourceBills;
    }
}
