/*
 * Zero-amount entry option with text codes, parsed back from text by getEnum.
 */
package kd.fi.ai.enums;

/**
 * 参数“金额为0生成凭证分录”：总是生成、总是不生成、金额为0但数量不为0时生成
 */
public enum ZeroAmountSysParamEnum {
    ALWAYS_GENERATE("1"), ALWAYS_NOT_GENERATE("2"), ZERO_AMOUNT_NON_ZERO_QUANTITY("3");

    private final String value;

    ZeroAmountSysParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Needs an exact match on "1", "2" or "3"; null or unknown text gives ALWAYS_NOT_GENERATE.
     */
    public static ZeroAmountSysParamEnum getEnum(String value) {
        for (ZeroAmountSysParamEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return ALWAYS_NOT_GENERATE;
    }
}
