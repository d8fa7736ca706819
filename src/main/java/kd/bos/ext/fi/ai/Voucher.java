/*
 * Serializable holder of a voucher id, voucher number and reoper, all null until set; the fixed
 * serialVersionUID of 1 keeps serialized forms compatible while the fields stay unchanged.
 */
package kd.bos.ext.fi.ai;

import java.io.Serializable;

/**
 * 反写到业务单据的凭证信息
 */
public class Voucher implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String voucherNo;
    private String reoper;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getReoper() {
        return reoper;
    }

    public void setReoper(String reoper) {
        this.reoper = reoper;
    }
}
