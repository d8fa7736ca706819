/*
 * Account currency options, each with the lowercase text code that getValue returns.
 */
package kd.fi.ai.enums;

/**
 * 科目核算币别：不核算、指定币别、所有币别
 */
public enum GLAccountCurrencyEnum {
    NO_CURRENCY("nocurrency"), DES_CURRENCY("descurrency"), ALL_CURRENCY("allcurrency");

    private final String value;

    GLAccountCurrencyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
