/*
 * Declares the entry accessors shared by both voucher kinds, so code that reads amounts, accounts,
 * currencies and cash-flow fields works on either entry type.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.fi.ai.ComAssistResultDataCol;

/**
 * 业务凭证分录与总账凭证分录共有的取值
 */
public interface IVoucherEntry {
    long getEntryId();

    void setEntryId(long entryId);

    int getSeq();

    void setSeq(int seq);

    String getTmpGuid();

    String getDescription();

    long getAccountId();

    long getAssgrpId();

    long getIllusGroupId();

    long getIllusGrpId();

    long getOriCurrencyId();

    BigDecimal getLocalExchangeRate();

    /**
     * VoucherEntryBase defaults this to 1. BizVoucherEntry's amount getters read 1 as debit and
     * every other value as credit.
     */
    int getDcDirectory();

    long getUnitId();

    BigDecimal getPrice();

    BigDecimal getQty();

    BigDecimal getOriDebit();

    BigDecimal getOriCredit();

    BigDecimal getLocalDebit();

    BigDecimal getLocalCredit();

    long getMaincfitemID();

    long getSupcfitemID();

    BigDecimal getMaincfamount();

    BigDecimal getSupcfamount();

    BigDecimal getMaincforiamount();

    BigDecimal getSuppcforiamount();

    ComAssistResultDataCol getComAssist();

    Date getExpireDate();

    Date getEntryBizDate();

    String getBusinessNum();

    Map<String, Object> getExpandFieldValue();

    String getUniqueKey();
}
