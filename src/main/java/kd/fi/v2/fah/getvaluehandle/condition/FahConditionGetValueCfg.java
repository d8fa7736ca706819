package kd.fi.v2.fah.getvaluehandle.condition;

import kd.fi.v2.fah.migration.common.BaseDataRecord;

/**
 * 条件设置
 */
public class FahConditionGetValueCfg extends BaseDataRecord {
}
