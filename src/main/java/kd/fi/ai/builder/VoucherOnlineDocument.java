/*
 * Help document codes that an error report can carry.
 */
package kd.fi.ai.builder;

/**
 * 生成报告的在线帮助文档编码
 */
public enum VoucherOnlineDocument {
    /**
     * Apart from NONE, each constant's code is the same text as its name, so renaming a constant
     * must keep its code string.
     */
    NONE(""), ERROR_101("ERROR_101"), ASST_ERROR("ASST_ERROR"), ACCOUNT_ERROR("ACCOUNT_ERROR"),
    ACCOUNT_AFFECT_NOT_FOUND_2("ACCOUNT_AFFECT_NOT_FOUND_2"), ACCOUNT_AFFECT_NOT_FOUND_3("ACCOUNT_AFFECT_NOT_FOUND_3"),
    ENTRY_GENERATE_INVALID("ENTRY_GENERATE_INVALID"), NO_ENTRY_GENERATE("NO_ENTRY_GENERATE"),
    UNIQUE_VOUCHER_ERROR("UNIQUE_VOUCHER_ERROR"), VCH_TEMPLATE_NOT_MATCH("VCH_TEMPLATE_NOT_MATCH"),
    VCH_TEMPLATE_NOT_MATCH_1("VCH_TEMPLATE_NOT_MATCH_1"), ZERO_AMT_ENTRY_GENERATE("ZERO_AMT_ENTRY_GENERATE");

    private final String code;

    VoucherOnlineDocument(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
