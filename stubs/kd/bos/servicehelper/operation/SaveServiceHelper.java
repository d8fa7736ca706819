// Stand-in of the host platform: saves entity objects with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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

    public static Object[] save(IDataEntityType type, Object[] objs) {
        DynamicObject[] list = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            list[i] = (DynamicObject) objs[i];
        }
        return save(list);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
