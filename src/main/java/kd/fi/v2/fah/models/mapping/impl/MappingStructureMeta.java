/*
 * Base-data record for a mapping structure that also carries one group of input dimension fields,
 * created empty with each instance.
 */
package kd.fi.v2.fah.models.mapping.impl;

import kd.fi.v2.fah.migration.common.BaseDataRecord;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;

/**
 * 映射结构：输入参数的维度字段
 */
public class MappingStructureMeta extends BaseDataRecord {
    private final FlexFieldGrpCfg inputParamMeta = new FlexFieldGrpCfg();

    public FlexFieldGrpCfg getInputParamMeta() {
        return inputParamMeta;
    }
}
