/*
 * Public pair of a field key and its data type text.
 */
package kd.bos.ext.fi.ai.v2.fah.vla.services.models;

/**
 * 通用日记账已登记的维度（字段）信息
 */
public class FahUniversalJournalRegDimInfo {

    public String fieldKey;
    public String dataType;
}
