// Stand-in of the host platform: flex field metadata, read from the bd_flexfield declarations.
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FlexEntityMetaUtils {
    public static FlexProperty getFlexProperty(String flexField) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_flexfield", "id,number,valuesource,orgfunc,orgfuncnumber",
            new QFilter("number", "=", flexField).toArray());
        if (row == null) {
            return new FlexProperty(0L, flexField, null, null, null);
        }
        return new FlexProperty(row.getLong("id"), flexField, row.getString("valuesource"), row.getLong("orgfunc"), row.getString("orgfuncnumber"));
    }
}
