/*
 * Types of background migration tasks: one export and one import constant for each of ten
 * configuration kinds, twenty in all. The constants carry no data, so anything stored would depend
 * on their names or ordinals, and inserting a constant before others shifts the ordinals of those
 * after it.
 */
package kd.fi.v2.fah.constant.enums.task;

/**
 * 后台任务类型
 */
public enum BackgroundTaskTypeEnum {
    ACCT_RULE_Migration_Export,
    ACCT_RULE_Migration_Import,
    BIZ_DIM_GRP_Migration_Export,
    BIZ_DIM_GRP_Migration_Import,
    CONDITION_SETTING_Migration_Export,
    CONDITION_SETTING_Migration_Import,
    REF_EXPR_Migration_Export,
    REF_EXPR_Migration_Import,
    EVENT_DISSCHE_RULE_Migration_Export,
    EVENT_DISSCHE_RULE_Migration_Import,
    EVENT_RULE_Migration_Export,
    EVENT_RULE_Migration_Import,
    MAP_STRUCT_Migration_Export,
    MAP_STRUCT_Migration_Import,
    MAP_TYPE_Migration_Export,
    MAP_TYPE_Migration_Import,
    MERGE_RULE_Migration_Export,
    MERGE_RULE_Migration_Import,
    REG_BILL_Migration_Export,
    REG_BILL_Migration_Import
}
