/*
 * Two fixed orders carrying the numeric codes 1 and 2; getValue exposes the code, not the ordinal.
 */
package kd.fi.ai;

/**
 * 凭证模板的固定分录排序规则，getValue() 交给分录排序工厂。
 */
public enum VchEntryOrder {
    DebitFirst(1),
    CreditFirst(2);

    private final int value;

    VchEntryOrder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
