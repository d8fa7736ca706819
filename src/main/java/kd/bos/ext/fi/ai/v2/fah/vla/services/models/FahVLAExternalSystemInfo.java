/*
 * Public-field registration record with no checks; databaseType is an enum while
 * supportTableOperate stays a string flag.
 */
package kd.bos.ext.fi.ai.v2.fah.vla.services.models;

import kd.bos.ext.fi.ai.v2.fah.vla.services.enums.FahVLADataBaseTypeEnum;

/**
 * 外部系统（分户账体系）注册信息
 */
public class FahVLAExternalSystemInfo {

    /** 系统标识 */
    public String systemKey;
    /** 分户账输出库路由 */
    public String dbRouterKey;
    public String description;
    public FahVLADataBaseTypeEnum databaseType;
    /** 是否支持建表等表操作："1"是 "0"否 */
    public String supportTableOperate;
    /** 调用方指定的方案Id，为空时自动生成 */
    public Long _schemaId;
}
