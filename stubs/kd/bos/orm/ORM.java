// Stand-in of the host platform: creates entity objects.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Schema;

public interface ORM {
    static ORM create() {
        return name -> new DynamicObject(Schema.get(name));
    }

    DynamicObject newDynamicObject(String entityName);
}
