// Stand-in of the host platform: the log entities live in the same database as the rest.
package kd.bos.logorm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> objs) {
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
    }

    public void update(List<DynamicObject> objs) {
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
    }

    /** At most top rows, from row start on. */
    public List<DynamicObject> query(String entityName, String selectFields, QFilter[] filters, int top, int start) {
        DynamicObject[] all = BusinessDataServiceHelper.load(entityName, selectFields, filters);
        List<DynamicObject> list = new ArrayList<>();
        for (int i = start; i < all.length && (top <= 0 || list.size() < top); i++) {
            list.add(all[i]);
        }
        return list;
    }
}
