/*
 * Stores the header fields shared by business and general-ledger vouchers, plus their entry list,
 * and packs them into a data package. Subclasses call toDynamicObject with their entity and
 * entry-collection names, then set their own fields on the returned package. They rely on its rows
 * being added in the same order as getEntryRows. The amount totals start at zero and the expand
 * map and entry list start empty, so those getters return non-null values until a setter passes
 * null.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

/**
 * 凭证头公共字段
 */
public abstract class VoucherBase<E extends IVoucherEntry> implements IVoucher<E> {
    private long id;
    private String number;
    private String tmpGuid;
    private boolean issubmit;
    private long orgId;
    private long bookId;
    private long bookTypeId;
    private long periodId;
    private long vchTypeId;
    private long localcur;
    private long bookCyId;
    private String sourceSys;
    private String sourceBill;
    private long sourceBillId;
    private String sourceBillNo;
    private int attachment;
    private Date bizDate;
    private Date bookedDate;
    private long cashier;
    private String checkstatus;
    private long creatorId;
    private long modifierId;
    private Date createTime;
    private Date modifyTime;
    private String description;
    /**
     * Debit and credit totals default to zero. Nothing in this class sums them from the entries,
     * so they hold whatever a setter last stored.
     */
    private BigDecimal debitlocamount = BigDecimal.ZERO;
    private BigDecimal creditlocamount = BigDecimal.ZERO;
    /**
     * Can be replaced through setExpandFieldValue, unlike entryRows, which is final and can only
     * be changed in place.
     */
    private Map<String, Object> expandFieldValue = new HashMap<>();
    private final List<E> entryRows = new ArrayList<>();

    public long getId() { return id; }
    /**
     * A null id becomes 0 so that getId can return a primitive long; for example, setId(null)
     * followed by getId() gives 0.
     */
    public void setId(Long id) { this.id = id == null ? 0L : id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getTmpGuid() { return tmpGuid; }
    public void setTmpGuid(String tmpGuid) { this.tmpGuid = tmpGuid; }
    public boolean getIssubmit() { return issubmit; }
    public void setIssubmit(boolean issubmit) { this.issubmit = issubmit; }
    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public long getBookId() { return bookId; }
    public void setBookId(long bookId) { this.bookId = bookId; }
    public long getBookTypeId() { return bookTypeId; }
    public void setBookTypeId(long bookTypeId) { this.bookTypeId = bookTypeId; }
    public long getPeriodId() { return periodId; }
    public void setPeriodId(long periodId) { this.periodId = periodId; }
    public long getVchTypeId() { return vchTypeId; }
    public void setVchTypeId(long vchTypeId) { this.vchTypeId = vchTypeId; }
    /**
     * Backed by the field localcur, which setLocalcur writes. GLVoucher writes this value to the
     * package; toDynamicObject does not.
     */
    public long getLocalCurrencyId() { return localcur; }
    public void setLocalcur(long localcur) { this.localcur = localcur; }
    public long getBookCyId() { return bookCyId; }
    public void setBookCyId(long bookCyId) { this.bookCyId = bookCyId; }
    public String getSourceSys() { return sourceSys; }
    public void setSourceSys(String sourceSys) { this.sourceSys = sourceSys; }
    public String getSourceBill() { return sourceBill; }
    public void setSourceBill(String sourceBill) { this.sourceBill = sourceBill; }
    public long getSourceBillId() { return sourceBillId; }
    public void setSourceBillId(long sourceBillId) { this.sourceBillId = sourceBillId; }
    public String getSourceBillNo() { return sourceBillNo; }
    public void setSourceBillNo(String sourceBillNo) { this.sourceBillNo = sourceBillNo; }
    public int getAttachment() { return attachment; }
    public void setAttachment(int attachment) { this.attachment = attachment; }
    public Date getBizDate() { return bizDate; }
    public void setBizDate(Date bizDate) { this.bizDate = bizDate; }
    public Date getBookedDate() { return bookedDate; }
    public void setBookedDate(Date bookedDate) { this.bookedDate = bookedDate; }
    public long getCashier() { return cashier; }
    public void setCashier(long cashier) { this.cashier = cashier; }
    public String getCheckstatus() { return checkstatus; }
    public void setCheckstatus(String checkstatus) { this.checkstatus = checkstatus; }
    public long getCreatorId() { return creatorId; }
    public void setCreatorId(long creatorId) { this.creatorId = creatorId; }
    public long getModifierId() { return modifierId; }
    public void setModifierId(long modifierId) { this.modifierId = modifierId; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public Date getModifyTime() { return modifyTime; }
    public void setModifyTime(Date modifyTime) { this.modifyTime = modifyTime; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public BigDecimal getDebitlocamount() { return debitlocamount; }
    public void setDebitlocamount(BigDecimal debitlocamount) { this.debitlocamount = debitlocamount; }
    public BigDecimal getCreditlocamount() { return creditlocamount; }
    public void setCreditlocamount(BigDecimal creditlocamount) { this.creditlocamount = creditlocamount; }
    public Map<String, Object> getExpandFieldValue() { return expandFieldValue; }
    public void setExpandFieldValue(Map<String, Object> expandFieldValue) { this.expandFieldValue = expandFieldValue; }
    public List<E> getEntryRows() { return entryRows; }

    /**
     * 两种凭证共有的表头与分录字段写入 entityName 实体的数据包；各自的其余字段由子类补充
     */
    protected DynamicObject toDynamicObject(String entityName, String entryName) {
        // Builds a new package on each call from the entity type cached for entityName, so
        // repeated calls never share rows.
        DynamicObject vch = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        vch.set("id", getId());
        vch.set("billno", getNumber());
        vch.set("org", getOrgId());
        vch.set("book", getBookId());
        vch.set("booktype", getBookTypeId());
        vch.set("period", getPeriodId());
        vch.set("vouchertype", getVchTypeId());
        vch.set("bizdate", getBizDate());
        vch.set("bookeddate", getBookedDate());
        vch.set("sourcebill", getSourceBill());
        vch.set("sourcebillid", getSourceBillId());
        vch.set("description", getDescription());
        vch.set("createtime", getCreateTime());
        vch.set("debitlocamount", getDebitlocamount());
        vch.set("creditlocamount", getCreditlocamount());
        // Subclasses pass the name of their entity's entry collection, "entryentity" or "entries".
        DynamicObjectCollection entries = vch.getDynamicObjectCollection(entryName);
        for (E entry : getEntryRows()) {
            // Every entry type must extend VoucherEntryBase for this cast to work; both
            // BizVoucherEntry and GLVoucherEntry do.
            VoucherEntryBase row = (VoucherEntryBase) entry;
            // addNew appends in list order, so package row i matches getEntryRows().get(i). The
            // subclasses' second loops depend on this.
            DynamicObject e = entries.addNew();
            e.set("id", row.getEntryId());
            e.set("seq", row.getSeq());
            e.set("edescription", row.getDescription());
            e.set("account", row.getAccountId());
            e.set("assgrp", row.getAssgrpId());
            e.set("currency", row.getOriCurrencyId());
            e.set("localrate", row.getLocalExchangeRate());
            // Writes the direction as text: 1 becomes "1" and -1 becomes "-1", which
            // BizVoucherEntry.setEntrydc reads back to the same number.
            e.set("entrydc", String.valueOf(row.getDcDirectory()));
            e.set("debitori", row.getOriDebit());
            e.set("creditori", row.getOriCredit());
            e.set("debitlocal", row.getLocalDebit());
            e.set("creditlocal", row.getLocalCredit());
            e.set("maincfitem", row.getMaincfitemID());
            e.set("maincfamount", row.getMaincfamount());
        }
        return vch;
    }
}
