package kd.fi.v2.fah.models.event.eventrule;

import kd.fi.v2.fah.migration.common.BaseDataRecord;

/**
 * 事件规则
 */
public class EventRuleModelCfg extends BaseDataRecord {
}
