/*
 * Stores the fields shared by business and general-ledger voucher entries, with plain getters and
 * setters and no computation. VoucherBase.toDynamicObject reads a subset of these getters to build
 * package rows, and GLVoucher adds quantity, price, unit, the supplementary cash-flow item and
 * dates. The amounts, price and quantity start at zero, the rate at one and the direction at 1. A
 * fresh entry therefore reads as a zero debit with a rate of one.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.fi.ai.ComAssistResultDataCol;

/**
 * 凭证分录公共字段
 */
public abstract class VoucherEntryBase implements IVoucherEntry {
    private long entryId;
    private int seq;
    private String tmpGuid;
    /**
     * Starts as empty text rather than null, so callers can compare or concatenate it without a
     * null check.
     */
    private String uniqueKey = "";
    private String description;
    private long accountId;
    private long assgrpId;
    private long illusGroupId;
    private long illusGrpId;
    private boolean cashAcct;
    private long oriCurrencyId;
    /**
     * Defaults to one rather than null, so the rate written to the package is non-null unless a
     * setter passes null.
     */
    private BigDecimal localExchangeRate = BigDecimal.ONE;
    /**
     * 1 stands for debit. BizVoucherEntry.getLocalAmount and getOriAmount read any other value,
     * such as -1, as credit.
     */
    private int dcDirectory = 1;
    private long unitId;
    /**
     * Zero defaults rather than null keep these getters non-null for code that adds or compares
     * them; only a setter passing null changes that.
     */
    private BigDecimal price = BigDecimal.ZERO;
    private BigDecimal qty = BigDecimal.ZERO;
    private BigDecimal oriDebit = BigDecimal.ZERO;
    private BigDecimal oriCredit = BigDecimal.ZERO;
    private BigDecimal localDebit = BigDecimal.ZERO;
    private BigDecimal localCredit = BigDecimal.ZERO;
    /**
     * Cash-flow item ids default to 0 like the other ids. toDynamicObject writes only the main
     * item and its amount, and GLVoucher adds the supplementary item and amount.
     */
    private long maincfitemID;
    private long supcfitemID;
    private long maincfassgrp;
    private long maincfcurrencyId;
    private BigDecimal maincfamount = BigDecimal.ZERO;
    private BigDecimal supcfamount = BigDecimal.ZERO;
    private BigDecimal maincforiamount = BigDecimal.ZERO;
    private BigDecimal suppcforiamount = BigDecimal.ZERO;
    /**
     * Left null until set; unlike the amounts, it has no default.
     */
    private ComAssistResultDataCol comAssist;
    private Date expireDate;
    private Date entryBizDate;
    private String businessNum;
    /**
     * Created per entry; setExpandFieldValue can swap in another map, including null.
     */
    private Map<String, Object> expandFieldValue = new HashMap<>();
    /**
     * Kept separate from seq; no method here derives one from the other.
     */
    private int tplEntrySeq;

    public long getEntryId() { return entryId; }
    public void setEntryId(long entryId) { this.entryId = entryId; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public String getTmpGuid() { return tmpGuid; }
    public void setTmpGuid(String tmpGuid) { this.tmpGuid = tmpGuid; }
    public String getUniqueKey() { return uniqueKey; }
    public void setUniqueKey(String uniqueKey) { this.uniqueKey = uniqueKey; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public long getAccountId() { return accountId; }
    public void setAccountId(long accountId) { this.accountId = accountId; }
    public long getAssgrpId() { return assgrpId; }
    public void setAssgrpId(long assgrpId) { this.assgrpId = assgrpId; }
    public long getIllusGroupId() { return illusGroupId; }
    public void setIllusGroupId(long illusGroupId) { this.illusGroupId = illusGroupId; }
    public long getIllusGrpId() { return illusGrpId; }
    public void setIllusGrpId(long illusGrpId) { this.illusGrpId = illusGrpId; }
    public boolean isCashAcct() { return cashAcct; }
    public void setCashAcct(boolean cashAcct) { this.cashAcct = cashAcct; }
    public long getOriCurrencyId() { return oriCurrencyId; }
    public void setOriCurrencyId(long oriCurrencyId) { this.oriCurrencyId = oriCurrencyId; }
    public BigDecimal getLocalExchangeRate() { return localExchangeRate; }
    public void setLocalExchangeRate(BigDecimal localExchangeRate) { this.localExchangeRate = localExchangeRate; }
    public int getDcDirectory() { return dcDirectory; }
    public void setDcDirectory(int dcDirectory) { this.dcDirectory = dcDirectory; }
    public long getUnitId() { return unitId; }
    public void setUnitId(long unitId) { this.unitId = unitId; }
    public BigDecimal getPrice() { return price; }
    public void setPrice(BigDecimal price) { this.price = price; }
    public BigDecimal getQty() { return qty; }
    public void setQty(BigDecimal qty) { this.qty = qty; }
    public BigDecimal getOriDebit() { return oriDebit; }
    public void setOriDebit(BigDecimal oriDebit) { this.oriDebit = oriDebit; }
    public BigDecimal getOriCredit() { return oriCredit; }
    public void setOriCredit(BigDecimal oriCredit) { this.oriCredit = oriCredit; }
    public BigDecimal getLocalDebit() { return localDebit; }
    public void setLocalDebit(BigDecimal localDebit) { this.localDebit = localDebit; }
    public BigDecimal getLocalCredit() { return localCredit; }
    public void setLocalCredit(BigDecimal localCredit) { this.localCredit = localCredit; }
    public long getMaincfitemID() { return maincfitemID; }
    public void setMaincfitemID(long maincfitemID) { this.maincfitemID = maincfitemID; }
    public long getSupcfitemID() { return supcfitemID; }
    public void setSupcfitemID(long supcfitemID) { this.supcfitemID = supcfitemID; }
    public long getMaincfassgrp() { return maincfassgrp; }
    public void setMaincfassgrp(long maincfassgrp) { this.maincfassgrp = maincfassgrp; }
    public long getMaincfcurrencyId() { return maincfcurrencyId; }
    public void setMaincfcurrencyId(long maincfcurrencyId) { this.maincfcurrencyId = maincfcurrencyId; }
    public BigDecimal getMaincfamount() { return maincfamount; }
    public void setMaincfamount(BigDecimal maincfamount) { this.maincfamount = maincfamount; }
    public BigDecimal getSupcfamount() { return supcfamount; }
    public void setSupcfamount(BigDecimal supcfamount) { this.supcfamount = supcfamount; }
    public BigDecimal getMaincforiamount() { return maincforiamount; }
    public void setMaincforiamount(BigDecimal maincforiamount) { this.maincforiamount = maincforiamount; }
    public BigDecimal getSuppcforiamount() { return suppcforiamount; }
    public void setSuppcforiamount(BigDecimal suppcforiamount) { this.suppcforiamount = suppcforiamount; }
    public ComAssistResultDataCol getComAssist() { return comAssist; }
    public void setComAssist(ComAssistResultDataCol comAssist) { this.comAssist = comAssist; }
    public Date getExpireDate() { return expireDate; }
    public void setExpireDate(Date expireDate) { this.expireDate = expireDate; }
    public Date getEntryBizDate() { return entryBizDate; }
    public void setEntryBizDate(Date entryBizDate) { this.entryBizDate = entryBizDate; }
    public String getBusinessNum() { return businessNum; }
    public void setBusinessNum(String businessNum) { this.businessNum = businessNum; }
    public Map<String, Object> getExpandFieldValue() { return expandFieldValue; }
    public void setExpandFieldValue(Map<String, Object> expandFieldValue) { this.expandFieldValue = expandFieldValue; }
    public int getTplEntrySeq() { return tplEntrySeq; }
    public void setTplEntrySeq(int tplEntrySeq) { this.tplEntrySeq = tplEntrySeq; }
}
