/*
 * Bean for one entry line of a voucher template, decoded from the template XML together with its
 * parent group. Most value fields are expression strings kept exactly as written. The dimension
 * maps pair a string key with an expression, while accts and mainAsst hold the account settings
 * and the main-table dimension settings. Fields initialised at declaration are the values a
 * decoded entry keeps when the XML omits them.
 */
package kd.fi.ai;

import java.util.HashMap;
import java.util.Map;

import java.util.List;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;

/**
 * 凭证模板分录。filter 为分录适用条件（公式，空为总是适用）。
 */
public class VchTplEntry {
    private String id;
    /**
     * Plain int with no range check; it is 0 until set.
     */
    private int seq;
    /**
     * Entries are in use by default, and only an explicit false turns one off.
     */
    private boolean isuse = true;
    private boolean autoBal;
    private String filter;
    /**
     * accts and mainAsst start as empty objects, so their fields can be read without a null check
     * even when the XML omits them.
     */
    private VchTplAccts accts = new VchTplAccts();
    private VchTplMainAsst mainAsst = new VchTplMainAsst();
    /**
     * The extension fields arrive both as a JSON string and as a typed list. The class does not
     * link the two; each is set on its own.
     */
    private String extVchTplEntryFieldJson;
    private List<VchTplField> extVchTplEntryField;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean getIsuse() {
        return isuse;
    }

    public void setIsuse(boolean isuse) {
        this.isuse = isuse;
    }

    public boolean isAutoBal() {
        return autoBal;
    }

    public void setAutoBal(boolean autoBal) {
        this.autoBal = autoBal;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public VchTplAccts getAccts() {
        return accts;
    }

    public void setAccts(VchTplAccts accts) {
        this.accts = accts;
    }

    public VchTplMainAsst getMainAsst() {
        return mainAsst;
    }

    public void setMainAsst(VchTplMainAsst mainAsst) {
        this.mainAsst = mainAsst;
    }

    public String getExtVchTplEntryFieldJson() {
        return extVchTplEntryFieldJson;
    }

    public void setExtVchTplEntryFieldJson(String extVchTplEntryFieldJson) {
        this.extVchTplEntryFieldJson = extVchTplEntryFieldJson;
    }

    public List<VchTplField> getExtVchTplEntryField() {
        return extVchTplEntryField;
    }

    public void setExtVchTplEntryField(List<VchTplField> extVchTplEntryField) {
        this.extVchTplEntryField = extVchTplEntryField;
    }

    /** 借贷方向：1 借方，-1 贷方 */
    private String dc = "1";

    /**
     * Held as a string that defaults to "1", so an entry with no direction set is on the debit
     * side; comparisons must be made on the text "1" or "-1".
     */
    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    /** 分录摘要（动态文本） */
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** 原币取值表达式，未设置时为账簿本位币 */
    private String currency;

    /**
     * This class applies no fallback, so an unset expression simply reads as null; the same holds
     * for the amount, rate, quantity and other expression fields.
     */
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /** 原币金额取值表达式 */
    private String oriAmount;

    public String getOriAmount() {
        return oriAmount;
    }

    public void setOriAmount(String oriAmount) {
        this.oriAmount = oriAmount;
    }

    /** 本位币金额取值表达式，未设置时为原币金额乘汇率 */
    private String localAmount;

    public String getLocalAmount() {
        return localAmount;
    }

    public void setLocalAmount(String localAmount) {
        this.localAmount = localAmount;
    }

    /** 汇率取值表达式，未设置时按账簿汇率表取汇率 */
    private String rate;

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    /** 数量取值表达式 */
    private String qty;

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    /** 单价取值表达式 */
    private String price;

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /** 现金流量项目取值表达式 */
    private String cashflowItem;

    public String getCashflowItem() {
        return cashflowItem;
    }

    public void setCashflowItem(String cashflowItem) {
        this.cashflowItem = cashflowItem;
    }

    /** 到期日取值表达式 */
    private String expireDate;

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    /** 业务编号取值表达式 */
    private String businessNum;

    public String getBusinessNum() {
        return businessNum;
    }

    public void setBusinessNum(String businessNum) {
        this.businessNum = businessNum;
    }

    /** 核算维度取值：维度类型id - 取值表达式 */
    private Map<String, String> assts = new HashMap<>();

    /**
     * All four dimension maps start empty and are replaced whole by their setters. Keys are
     * strings even where they hold ids, so lookups must use the string form, for example "123"
     * rather than 123L.
     */
    public Map<String, String> getAssts() {
        return assts;
    }

    public void setAssts(Map<String, String> assts) {
        this.assts = assts;
    }

    /** 说明性维度取值：维度id - 取值表达式 */
    private Map<String, String> illusAssts = new HashMap<>();

    public Map<String, String> getIllusAssts() {
        return illusAssts;
    }

    public void setIllusAssts(Map<String, String> illusAssts) {
        this.illusAssts = illusAssts;
    }

    /** 业务信息维度取值：维度id - 取值表达式 */
    private Map<String, String> bizAssts = new HashMap<>();

    public Map<String, String> getBizAssts() {
        return bizAssts;
    }

    public void setBizAssts(Map<String, String> bizAssts) {
        this.bizAssts = bizAssts;
    }

    /** 公共辅助核算取值：序号 - 取值表达式 */
    private Map<String, String> comAssists = new HashMap<>();

    public Map<String, String> getComAssists() {
        return comAssists;
    }

    public void setComAssists(Map<String, String> comAssists) {
        this.comAssists = comAssists;
    }
}
