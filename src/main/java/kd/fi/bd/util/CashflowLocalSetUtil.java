/*
 * Reports whether an organization sets cash flow by local currency by looking up its id in the
 * comma-separated cflocalset parameter.
 */
package kd.fi.bd.util;

import java.util.Date;

import kd.fi.ai.util.SysParamConfig;

/**
 * 现金流量是否按本位币指定（系统参数 cflocalset，逗号分隔的组织id）
 */
public class CashflowLocalSetUtil {
    public static boolean isLocalSetThread(long orgId, Date date) {
        for (String org : SysParamConfig.get("cflocalset", "").split(",")) {
            // orgId is compared as its decimal text, e.g. 1001 matches the entry " 1001 " after
            // trimming.
            if (org.trim().equals(String.valueOf(orgId))) {
                return true;
            }
        }
        return false;
    }
}
