/*
 * Decides whether cash-flow items are preset on save by checking the voucher source type against
 * the comma-separated cfpresetsourcetypes parameter.
 */
package kd.fi.bd.helper;

import kd.fi.ai.util.SysParamConfig;

/**
 * 保存凭证时是否按预置关系带出现金流量项目：系统参数 cfpresetsourcetypes 为需预置的凭证来源类型（逗号分隔）
 */
public class VoucherCashFlowPresetFilterHelper {
    public static boolean needPresetForSave(String sourceType, String entityNumber) {
        for (String type : SysParamConfig.get("cfpresetsourcetypes", "").split(",")) {
            // Entries are trimmed and compared case-sensitively, so " a, b" matches source type
            // "b".
            if (type.trim().equals(sourceType)) {
                return true;
            }
        }
        return false;
    }
}
