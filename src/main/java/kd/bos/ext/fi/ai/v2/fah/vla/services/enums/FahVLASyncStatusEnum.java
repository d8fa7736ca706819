/*
 * Each status carries a string code "0", "1" or "2", which FahVLASyncStatistic can also hold as
 * plain text.
 */
package kd.bos.ext.fi.ai.v2.fah.vla.services.enums;

/**
 * 分户账数据同步状态
 */
public enum FahVLASyncStatusEnum {
    /** 未同步 */
    NotSync("0"),
    /** 已同步，数据一致 */
    Synced("1"),
    /** 已同步，数据存在差异 */
    Different("2");

    private final String type;

    FahVLASyncStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
