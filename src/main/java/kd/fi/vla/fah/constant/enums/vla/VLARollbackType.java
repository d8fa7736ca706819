package kd.fi.vla.fah.constant.enums.vla;

/**
 * 分户账回滚方式
 */
public enum VLARollbackType {
    /** 清除全部数据 */
    Flush_All_Data,
    /** 重建分户账表 */
    ReCreate_Table
}
