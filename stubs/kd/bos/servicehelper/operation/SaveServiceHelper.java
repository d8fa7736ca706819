// Stand-in of the host platform: saves entity objects with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.orm.impl.Beans;
import kd.bos.orm.impl.Persister;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objs) {
        try (TXHandle tx = TX.required()) {
            for (DynamicObject obj : objs) {
                Persister.save(obj);
            }
        }
        return objs;
    }

    /** Saves entity objects, or objects of the Java class declared for the entity. */
    public static Object[] save(IDataEntityType type, Object[] objs) {
        EntityType et = (EntityType) type;
        DynamicObject[] list = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            list[i] = objs[i] instanceof DynamicObject ? (DynamicObject) objs[i] : Beans.toDynamic(objs[i], et);
        }
        save(list);
        for (int i = 0; i < objs.length; i++) {
            if (!(objs[i] instanceof DynamicObject)) {
                Beans.copyIds(list[i], objs[i], et);
            }
        }
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
