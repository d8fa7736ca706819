package kd.bos.ext.fi.ai.v2.fah.vla.services.models;

/**
 * 分户账表字段
 */
public class FahVlaTableField {

    /** 通用日记账字段标识 */
    public String fieldKey;
}
