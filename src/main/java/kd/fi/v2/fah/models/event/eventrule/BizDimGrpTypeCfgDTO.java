package kd.fi.v2.fah.models.event.eventrule;

import kd.fi.v2.fah.migration.common.BaseDataRecord;

/**
 * 业务维度组合
 */
public class BizDimGrpTypeCfgDTO extends BaseDataRecord {
}
