/*
 * Values run 1 to 5 and differ from ordinals; e.g. ClickHouse has ordinal 0 but value 1.
 */
package kd.bos.ext.fi.ai.v2.fah.vla.services.enums;

/**
 * 外部系统（分户账输出库）的数据库类型，值为数据库类型序号
 */
public enum FahVLADataBaseTypeEnum {
    ClickHouse(1),
    MySQL(2),
    PostgreSQL(3),
    Oracle(4),
    H2(5);

    private final int value;

    FahVLADataBaseTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
