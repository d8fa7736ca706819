/*
 * Loads the flex field configuration of mapping structures from fah_valmap_struc, adding one field
 * per entry row that matches the caller's filter.
 */
package kd.fi.v2.fah.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;

/**
 * 映射结构（fah_valmap_struc）的维度字段配置
 */
public class BaseFlexFieldDao {
    public static MappingStructureMeta loadFlexFieldGrpCfgByMappingType(QFilter filter) {
        MappingStructureMeta meta = new MappingStructureMeta();
        for (DynamicObject row : QueryServiceHelper.query("fah_valmap_struc", "entryentity.flexfield,entryentity.flexfield.number", filter.toArray())) {
            // Rows whose entry holds no flex field (id 0) are skipped; the others are appended in
            // query order, and duplicates are not removed.
            if (row.getLong("entryentity.flexfield") != 0L) {
                meta.getInputParamMeta().getFields().add(new FlexFieldCfg(row.getLong("entryentity.flexfield"), row.getString("entryentity.flexfield.number")));
            }
        }
        return meta;
    }
}
