/*
 * Value types with text codes, plus a test for the first two types.
 */
package kd.fi.ai.enums;

/**
 * 核算维度值类型：1 基础资料，2 辅助资料，3 手工录入文本
 */
public enum AssistantTypeEnum {
    BASIC("1"), ASSIST("2"), TEXT("3");

    private final String value;

    AssistantTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * True only for "1" or "2"; "3" and null give false.
     */
    public static boolean isBasicOrAssist(String valueType) {
        return BASIC.value.equals(valueType) || ASSIST.value.equals(valueType);
    }
}
