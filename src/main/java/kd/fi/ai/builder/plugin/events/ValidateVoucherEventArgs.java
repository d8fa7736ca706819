/*
 * Event data for a plugin that checks a voucher: the voucher plus a verdict the plugin may change.
 */
package kd.fi.ai.builder.plugin.events;

import kd.fi.ai.builder.VoucherErrLevel;

/**
 * 插件事件：校验业务凭证，插件可判定为无效并给出错误
 */
public class ValidateVoucherEventArgs {
    private final Object voucher;
    /**
     * Starts valid; a plugin marks failure with setValid(false).
     */
    private boolean valid = true;
    /**
     * Defaults to Error, so a plugin that only clears valid gives an error-level result.
     */
    private VoucherErrLevel errorLevel = VoucherErrLevel.Error;
    /**
     * Null until a plugin sets a message.
     */
    private String errorMsg;

    public ValidateVoucherEventArgs(Object voucher) {
        this.voucher = voucher;
    }

    public Object getVoucher() {
        return voucher;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public VoucherErrLevel getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(VoucherErrLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
