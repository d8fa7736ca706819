/*
 * Stamps the same source-bill operation on every voucher in the map; keys are ignored, and an
 * empty map changes nothing.
 */
package kd.fi.ai.dap;

import java.util.Map;

import kd.bos.ext.fi.ai.Voucher;

/**
 * 反写源单时的操作设置
 */
public class DapWriteAndBlackOpSetUtil {
    /** 各凭证反写时执行的源单操作 */
    public static void insertReOperToMap(Map<Long, Voucher> voucherMap, String reOper) {
        for (Voucher voucher : voucherMap.values()) {
            voucher.setReoper(reOper);
        }
    }
}
