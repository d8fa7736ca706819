/*
 * Plain mutable holder for the voucher statistics board: voucher counts and debit local amounts
 * for the general ledger and for the finance platform, plus whether request tasks exist.
 */
package kd.fi.v2.fah.extsync.models;

import java.math.BigDecimal;

/**
 * 总账凭证同步统计看板
 */
public class FahSyncGLVchStatisticBoard {

    /** 总账凭证数 */
    private Integer glDatAcount;

    /** 总账凭证借方本位币金额 */
    private BigDecimal glDebitLocAmount;

    /** 财务中台凭证数 */
    private Integer fahDatAcount;

    /** 财务中台凭证借方本位币金额 */
    private BigDecimal fahdebitlocamount;

    /** 是否存在请求任务 */
    private Boolean existrequesttask;

    /**
     * Accessors only read and write the fields, with no checks or defaults, so each value stays
     * null until its setter is called; accessor names keep the field spelling, as in
     * getFahdebitlocamount.
     */
    public Integer getGlDatAcount() {
        return glDatAcount;
    }

    public void setGlDatAcount(Integer glDatAcount) {
        this.glDatAcount = glDatAcount;
    }

    public BigDecimal getGlDebitLocAmount() {
        return glDebitLocAmount;
    }

    public void setGlDebitLocAmount(BigDecimal glDebitLocAmount) {
        this.glDebitLocAmount = glDebitLocAmount;
    }

    public Integer getFahDatAcount() {
        return fahDatAcount;
    }

    public void setFahDatAcount(Integer fahDatAcount) {
        this.fahDatAcount = fahDatAcount;
    }

    public BigDecimal getFahdebitlocamount() {
        return fahdebitlocamount;
    }

    public void setFahdebitlocamount(BigDecimal fahdebitlocamount) {
        this.fahdebitlocamount = fahdebitlocamount;
    }

    public Boolean getExistrequesttask() {
        return existrequesttask;
    }

    public void setExistrequesttask(Boolean existrequesttask) {
        this.existrequesttask = existrequesttask;
    }
}
