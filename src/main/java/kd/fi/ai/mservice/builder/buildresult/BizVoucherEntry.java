/*
 * Holds one business voucher entry: the template link, the automatic, balance and merge flags, the
 * linked general-ledger entry id and several kinds of flex data, on top of the shared entry
 * fields. The lower-case setters map saved field names onto the base setters. The two amount
 * getters pick the debit or credit side from the entry's direction.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.flex.FlexEntireData;

/**
 * 业务凭证分录
 */
public class BizVoucherEntry extends VoucherEntryBase {
    private String tplEntryId;
    private boolean automatic;
    private boolean autoBal;
    /**
     * Starts true, so a new entry reports that it takes part in merging.
     */
    private boolean needMerge = true;
    private long glVoucherEntryID;
    private String acctItemsContext;
    private FlexEntireData grpFlexData;
    private FlexEntireData mainGrpFlexData;
    private FlexEntireData illusFlexData;
    /**
     * Created once per entry and only exposed through getFlexData, so callers fill this same map
     * in place.
     */
    private final Map<String, Object> flexData = new HashMap<>();

    /** 按 ai_bizvoucher 分录的字段名装载已保存的分录 */
    public void setId(long entryId) { setEntryId(entryId); }
    public void setEdescription(String description) { setDescription(description); }
    public void setAccount(long accountId) { setAccountId(accountId); }
    public void setAssgrp(long assgrpId) { setAssgrpId(assgrpId); }
    public void setCurrency(long currencyId) { setOriCurrencyId(currencyId); }
    public void setLocalrate(BigDecimal rate) { setLocalExchangeRate(rate); }
    /**
     * Only the exact string "-1" gives direction -1; "1", any other text and null all give 1.
     * VoucherBase.toDynamicObject writes the direction back with String.valueOf, so -1 round-trips
     * as "-1".
     */
    public void setEntrydc(String dc) { setDcDirectory("-1".equals(dc) ? -1 : 1); }
    public void setDebitori(BigDecimal amount) { setOriDebit(amount); }
    public void setCreditori(BigDecimal amount) { setOriCredit(amount); }
    public void setDebitlocal(BigDecimal amount) { setLocalDebit(amount); }
    public void setCreditlocal(BigDecimal amount) { setLocalCredit(amount); }
    public void setMaincfitem(long itemId) { setMaincfitemID(itemId); }
    public void setGlvoucherentryid(long id) { setGLVoucherEntryID(id); }

    public String getTplEntryId() { return tplEntryId; }
    public void setTplEntryId(String tplEntryId) { this.tplEntryId = tplEntryId; }
    public void setAutomatic(boolean automatic) { this.automatic = automatic; }
    public boolean isAutoBal() { return autoBal; }
    public void setAutoBal(boolean autoBal) { this.autoBal = autoBal; }
    public boolean isNeedMerge() { return needMerge; }
    public long getGLVoucherEntryID() { return glVoucherEntryID; }
    public void setGLVoucherEntryID(long glVoucherEntryID) { this.glVoucherEntryID = glVoucherEntryID; }
    public void setAcctItemsContext(String acctItemsContext) { this.acctItemsContext = acctItemsContext; }
    public FlexEntireData getGrpFlexData() { return grpFlexData; }
    public void setGrpFlexData(FlexEntireData grpFlexData) { this.grpFlexData = grpFlexData; }
    public FlexEntireData getMainGrpFlexData() { return mainGrpFlexData; }
    public void setMainGrpFlexData(FlexEntireData mainGrpFlexData) { this.mainGrpFlexData = mainGrpFlexData; }
    public FlexEntireData getIllusFlexData() { return illusFlexData; }
    public void setIllusFlexData(FlexEntireData illusFlexData) { this.illusFlexData = illusFlexData; }
    public Map<String, Object> getFlexData() { return flexData; }

    /**
     * 分录自身方向的本位币金额
     */
    public BigDecimal getLocalAmount() {
        // Direction 1 takes the debit side and every other value takes the credit side. For
        // example, an entry with direction -1, local debit 0 and local credit 250 returns 250.
        return getDcDirectory() == 1 ? getLocalDebit() : getLocalCredit();
    }

    /**
     * 分录自身方向的原币金额
     */
    public BigDecimal getOriAmount() {
        // Makes the same choice as getLocalAmount, but on the original-currency pair. A direction
        // 1 entry with original debit 80 returns 80 even if its credit also holds a value.
        return getDcDirectory() == 1 ? getOriDebit() : getOriCredit();
    }
}
