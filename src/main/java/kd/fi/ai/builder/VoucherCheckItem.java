/*
 * Kinds of check that an error report belongs to, each with a text code from "1" to "9".
 */
package kd.fi.ai.builder;

public enum VoucherCheckItem {
    Bill("1"), Template("2"), Account("3"), AcctItem("4"), Currency("5"), Rate("6"), Amount("7"),
    AccountAndCurrency("8"), Other("9");

    private final String value;

    VoucherCheckItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
