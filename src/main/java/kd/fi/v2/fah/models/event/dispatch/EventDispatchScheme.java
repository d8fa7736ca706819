package kd.fi.v2.fah.models.event.dispatch;

import kd.fi.v2.fah.migration.common.BaseDataRecord;

/**
 * 事件分配方案
 */
public class EventDispatchScheme extends BaseDataRecord {
}
