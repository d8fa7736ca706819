package kd.fi.v2.fah.models.groupmerge;

import kd.fi.v2.fah.migration.common.BaseDataRecord;

/**
 * 合并规则
 */
public class GroupAndMergeRuleModel extends BaseDataRecord {
}
