/*
 * Compares decimals by numeric value only, so 1.0 equals 1.00 and null equals 0.
 */
package kd.fi.ai.mservice.builder.helper;

import java.math.BigDecimal;

public class BuildHelper {
    /** 数值相等（不计小数位数），null 视为 0 */
    public static boolean isEquals(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).compareTo(b == null ? BigDecimal.ZERO : b) == 0;
    }
}
