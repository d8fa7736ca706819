/*
 * Serializable carrier for a write-back request: the bill entity number, a map from bill id to its
 * Voucher, and the VoucherOperation to apply.
 */
package kd.fi.ai.mservice.dtxservice.response;

import java.io.Serializable;
import java.util.Map;

import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;

/**
 * DapService 反写参数：单据类型、单据ID --> 凭证、反写操作
 */
public class VoucherParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String billEntityNumber;
    /**
     * Keyed by source bill id; the setter keeps the caller's map itself, so later changes by the
     * caller show through.
     */
    private Map<Long, Voucher> billVoucherMap;
    private VoucherOperation voucherOperation;

    public String getBillEntityNumber() {
        return billEntityNumber;
    }

    public void setBillEntityNumber(String billEntityNumber) {
        this.billEntityNumber = billEntityNumber;
    }

    public Map<Long, Voucher> getBillVoucherMap() {
        return billVoucherMap;
    }

    public void setBillVoucherMap(Map<Long, Voucher> billVoucherMap) {
        this.billVoucherMap = billVoucherMap;
    }

    public void setVoucherOperation(VoucherOperation voucherOperation) {
        this.voucherOperation = voucherOperation;
    }
}
