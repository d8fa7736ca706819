/*
 * Reverse-flag codes for tracker rows; DEFAULT's "0" is the freverseflag value FahAiTrackerDao
 * requires when reading links.
 */
package kd.fi.v2.fah.constant.enums.event;

/**
 * 红冲状态（跟踪表 freverseflag）
 */
public enum EventReverseStatusEnum {
    /** 未红冲 */
    DEFAULT("0");

    private final String code;

    EventReverseStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
