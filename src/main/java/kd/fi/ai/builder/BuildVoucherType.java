/*
 * Voucher generation mode with integer codes, parsed back from text by getEnum.
 */
package kd.fi.ai.builder;

/**
 * 凭证生成模式：0 业务凭证和总账凭证，1 仅生成业务凭证，2 仅生成总账凭证
 */
public enum BuildVoucherType {
    BizAndGLVoucher(0), OnlyBizVoucher(1), OnlyGLVoucher(2);

    private final int value;

    BuildVoucherType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Matches the decimal text of each code, so "2" gives OnlyGLVoucher; null, "02" or any other
     * text falls back to BizAndGLVoucher.
     */
    public static BuildVoucherType getEnum(String value) {
        for (BuildVoucherType type : values()) {
            if (String.valueOf(type.value).equals(value)) {
                return type;
            }
        }
        return BizAndGLVoucher;
    }
}
