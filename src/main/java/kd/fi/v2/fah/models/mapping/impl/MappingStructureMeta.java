package kd.fi.v2.fah.models.mapping.impl;

import kd.fi.v2.fah.migration.common.BaseDataRecord;

/**
 * 映射结构
 */
public class MappingStructureMeta extends BaseDataRecord {
}
