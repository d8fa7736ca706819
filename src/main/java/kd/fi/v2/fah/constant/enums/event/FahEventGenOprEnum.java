/*
 * Chooses between generating formal and temporary events; each constant carries its text code and
 * whether it creates temporary events.
 */
package kd.fi.v2.fah.constant.enums.event;

/**
 * 生成事件的方式：正式分录或临时分录
 */
public enum FahEventGenOprEnum {
    /** 生成正式事件 */
    FORMAL("formal", false),
    /** 生成临时事件 */
    TEMP("temp", true);

    private final String code;
    private final boolean createTmpEvt;

    FahEventGenOprEnum(String code, boolean createTmpEvt) {
        this.code = code;
        this.createTmpEvt = createTmpEvt;
    }

    /**
     * Matching ignores case, so "TEMP" gives TEMP; null or an unknown code throws
     * IllegalArgumentException rather than returning null.
     */
    public static FahEventGenOprEnum byCode(String code) {
        for (FahEventGenOprEnum value : values()) {
            if (value.code.equalsIgnoreCase(code)) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown eventGenOpr: " + code);
    }

    public boolean isCreateTmpEvt() {
        return createTmpEvt;
    }
}
