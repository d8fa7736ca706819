/*
 * Builds the operation options used when voucher generation deletes vouchers; each call returns a
 * fresh OperateOption, so callers can add variables without affecting one another.
 */
package kd.fi.v2.fah;

import kd.bos.dataentity.OperateOption;

/**
 * 操作参数
 */
public class OperateOptionUtils {
    /** 凭证生成删除凭证：标明来自凭证生成，跳过凭证号重排 */
    public static OperateOption createDeleteVoucherOpt() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("isdap", "true");
        option.setVariableValue("SkipRebuildVoucherNumber", "true");
        return option;
    }
}
