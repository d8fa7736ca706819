/*
 * Template merge mode, each constant carrying the integer code that getValue returns.
 */
package kd.fi.ai.builder;

/**
 * 凭证模板的合并方式：Single 一张单据生成一张凭证，Union 按合并规则合并生成凭证。
 */
public enum GLVoucherUnionType {
    Single(0),
    Union(1);

    private final int value;

    GLVoucherUnionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
