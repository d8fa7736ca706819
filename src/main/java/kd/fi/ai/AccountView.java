/*
 * Mutable snapshot of an account's attributes: numbers, table id, flags, and currency and
 * dimension details. Every field has a plain getter and setter with no validation. Primitives
 * default to 0 or false, strings to null, and the two collections start empty.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 科目视图（bd_accountview），凭证生成按 id 缓存；跨批次合并时随上下文序列化
 */
public class AccountView {
    /**
     * id is a primitive, so an unset view reports id 0.
     */
    private long id;
    private String number;
    private String longNumber;
    private long acctTableId;
    private boolean budgetType;
    private boolean isqty;
    private String acctCurrency;
    /**
     * acctCurrency keeps a single text value while acctCurrencySet holds ids; the class does not
     * keep them in step, so writers must update both.
     */
    private Set<Long> acctCurrencySet = new HashSet<>();
    private boolean enable;
    private boolean isleft;
    private boolean iscash;
    private boolean isbank;
    private boolean iscashequivalent;
    private boolean accheck;
    private boolean issunyi;
    /**
     * Starts as an empty list, so readers can iterate without a null check unless a setter has
     * stored null.
     */
    private List<String> asstactitemFlexFields = new ArrayList<>();

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }
    public long getAcctTableId() { return acctTableId; }
    public void setAcctTableId(long acctTableId) { this.acctTableId = acctTableId; }
    public boolean isBudgetType() { return budgetType; }
    public void setBudgetType(boolean budgetType) { this.budgetType = budgetType; }
    public boolean isIsqty() { return isqty; }
    public void setIsqty(boolean isqty) { this.isqty = isqty; }
    public String getAcctCurrency() { return acctCurrency; }
    public void setAcctCurrency(String acctCurrency) { this.acctCurrency = acctCurrency; }
    public Set<Long> getAcctCurrencySet() { return acctCurrencySet; }
    /**
     * Both collection setters store the caller's object itself, so later changes by the caller
     * show through this view.
     */
    public void setAcctCurrencySet(Set<Long> acctCurrencySet) { this.acctCurrencySet = acctCurrencySet; }
    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
    public boolean isIsleft() { return isleft; }
    public void setIsleft(boolean isleft) { this.isleft = isleft; }
    public boolean isIscash() { return iscash; }
    public void setIscash(boolean iscash) { this.iscash = iscash; }
    public boolean isIsbank() { return isbank; }
    public void setIsbank(boolean isbank) { this.isbank = isbank; }
    public boolean isIscashequivalent() { return iscashequivalent; }
    public void setIscashequivalent(boolean iscashequivalent) { this.iscashequivalent = iscashequivalent; }
    public boolean isAccheck() { return accheck; }
    public void setAccheck(boolean accheck) { this.accheck = accheck; }
    public boolean isIssunyi() { return issunyi; }
    public void setIssunyi(boolean issunyi) { this.issunyi = issunyi; }
    public List<String> getAsstactitemFlexFields() { return asstactitemFlexFields; }
    public void setAsstactitemFlexFields(List<String> fields) { this.asstactitemFlexFields = fields; }
}
