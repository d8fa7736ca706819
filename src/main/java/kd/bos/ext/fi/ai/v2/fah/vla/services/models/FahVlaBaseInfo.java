/*
 * Public number and name fields, both null until assigned.
 */
package kd.bos.ext.fi.ai.v2.fah.vla.services.models;

/**
 * 分户账基本信息
 */
public class FahVlaBaseInfo {

    /** 分户账编码（标识） */
    public String vlaNumber;
    public String vlaName;
}
