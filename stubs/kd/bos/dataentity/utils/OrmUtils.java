// Stand-in of the host platform: the entity type declared for a Java class (attribute class="...").
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.Schema;

public class OrmUtils {
    public static IDataEntityType getDataEntityType(Class<?> type) {
        for (MainEntityType t : Schema.all().values()) {
            if (type.getName().equals(t.getBeanClass())) {
                return t;
            }
        }
        throw new IllegalArgumentException("no entity declared for " + type.getName());
    }
}
