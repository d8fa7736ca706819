/*
 * Reads a runtime switch for voucher generation from SysParamConfig.
 */
package kd.fi.ai.util;

/**
 * 凭证生成的运行设置
 */
public class BuildVoucherUtil {
    /** 本次生成是否保存业务凭证分录（系统参数 savebizvoucherentry） */
    public static boolean check_SaveBizVoucherEntry(String generateProcessKey) {
        // Only "true", in any case, enables it. A missing or other value gives false, whatever the
        // process key.
        return Boolean.parseBoolean(SysParamConfig.get("savebizvoucherentry", "false"));
    }
}
