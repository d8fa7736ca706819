package kd.fi.v2.fah.models.event.eventrule;

import kd.fi.v2.fah.migration.common.BaseDataRecord;

/**
 * 引用表达式
 */
public class EvtReferenceFieldDto extends BaseDataRecord {
}
