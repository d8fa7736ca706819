// Stand-in of the host platform: loads whole entity objects (with entries; base data on first read).
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.orm.impl.Beans;
import kd.bos.orm.impl.Persister;
import kd.bos.orm.impl.Query;
import kd.bos.orm.impl.Schema;
import kd.bos.orm.query.QFilter;

@SuppressWarnings("unchecked")
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Schema.get(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        // The selected fields are ignored here, so whole objects load with every property and
        // entry, whereas the platform loads only the listed fields.
        List<Object> ids = Query.ids(entityName, filters, orderBy, -1);
        return Persister.load(Schema.get(entityName), ids).toArray(new DynamicObject[0]);
    }

    /** Objects by id; for an entity declared with a Java class, objects of that class. */
    public static <T> T[] load(Object[] ids, IDataEntityType type) {
        EntityType et = (EntityType) type;
        List<DynamicObject> objs = Persister.load(et, Arrays.asList(ids));
        if (et.getBeanClass() == null) {
            return (T[]) objs.toArray(new DynamicObject[0]);
        }
        Object[] beans = new Object[objs.size()];
        for (int i = 0; i < beans.length; i++) {
            beans[i] = Beans.toBean(objs.get(i), et);
        }
        return (T[]) beans;
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> list = Persister.load(Schema.get(entityName), Collections.singletonList(pk));
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectFields, filters);
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * These FromCache methods read the database on every call and keep no cache, unlike the
     * platform, which serves repeated reads from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, selectFields, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : Persister.load(Schema.get(entityName), Arrays.asList(ids))) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
