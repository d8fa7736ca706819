package kd.fi.v2.fah.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;

/**
 * 映射结构（fah_mappingstruc）的维度字段配置
 */
public class BaseFlexFieldDao {
    public static MappingStructureMeta loadFlexFieldGrpCfgByMappingType(QFilter filter) {
        MappingStructureMeta meta = new MappingStructureMeta();
        for (DynamicObject row : QueryServiceHelper.query("fah_mappingstruc", "inputentry.flexfield,inputentry.flexfield.number", filter.toArray())) {
            if (row.getLong("inputentry.flexfield") != 0L) {
                meta.getInputParamMeta().getFields().add(new FlexFieldCfg(row.getLong("inputentry.flexfield"), row.getString("inputentry.flexfield.number")));
            }
        }
        return meta;
    }
}
