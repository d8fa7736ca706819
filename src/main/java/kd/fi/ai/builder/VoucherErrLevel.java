/*
 * Report severity levels with text codes: Error "1", Warning "2" and Info "3".
 */
package kd.fi.ai.builder;

public enum VoucherErrLevel {
    Error("1"), Warning("2"), Info("3");

    private final String value;

    VoucherErrLevel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
