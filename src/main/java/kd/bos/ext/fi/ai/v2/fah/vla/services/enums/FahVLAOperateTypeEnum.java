package kd.bos.ext.fi.ai.v2.fah.vla.services.enums;

/**
 * 分户账管理操作
 */
public enum FahVLAOperateTypeEnum {
    /** 删除分户账 */
    VLA_Drop_Account,
    /** 删除分户账表 */
    VLA_Drop_Table,
    /** 创建（重建）分户账表 */
    VLA_Create_Table,
    /** 清除分户账数据 */
    VLA_Clean_Table_Data,
    /** 重置同步状态 */
    VLA_Reset_Sync_Status
}
