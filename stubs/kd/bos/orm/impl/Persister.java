// Stand-in of the host platform: loads, saves and deletes entity objects with their entries in the
// tables of the entity declarations.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class Persister {
    private static final DBRoute ROUTE = DBRoute.of("fi");

    public static Object reference(DynamicProperty p, Object id) {
        MainEntityType ref = p instanceof BasedataProp ? Schema.find(((BasedataProp) p).getBaseEntityId()) : null;
        if (ref == null) {
            return id;
        }
        Object key = id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString().trim());
        return ((Long) key) == 0L ? null : DynamicObject.reference(ref, key);
    }

    /** Reads the values of an object referred to by id. */
    public static void fill(DynamicObject obj) {
        EntityType type = (EntityType) obj.getDataEntityType();
        List<DynamicObject> loaded = load(type, Collections.singletonList(obj.getPkValue()));
        if (!loaded.isEmpty()) {
            for (Map.Entry<String, Object> e : loaded.get(0).getValues().entrySet()) {
                obj.getValues().put(e.getKey(), e.getValue());
            }
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                        row.setParent(obj);
                    }
                }
            }
        }
    }

    public static List<DynamicObject> load(EntityType type, Collection<?> ids) {
        List<DynamicObject> result = new ArrayList<>();
        if (ids.isEmpty()) {
            return result;
        }
        Map<Object, DynamicObject> byId = read(type, type.getKeyColumn(), ids, null);
        for (Object id : ids) {
            DynamicObject obj = byId.get(id instanceof Number ? ((Number) id).longValue() : parseId(id));
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }

    private static Object parseId(Object id) {
        try {
            return Long.valueOf(id.toString().trim());
        } catch (NumberFormatException e) {
            return id;
        }
    }

    private static Map<Object, DynamicObject> read(EntityType type, String keyColumn, Collection<?> keys, Map<Object, DynamicObject> parents) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        if (keys.isEmpty()) {
            return byId;
        }
        String in = marks(keys.size());
        String sql = "SELECT * FROM " + type.getAlias() + " WHERE " + keyColumn + " IN (" + in + ")"
            + (type instanceof EntryType ? " ORDER BY fseq" : "");
        List<Map<String, Object>> rows = DB.query(ROUTE, sql, keys.stream().map(Query::toParam).toArray(), DB::readRows);
        for (Map<String, Object> row : rows) {
            DynamicObject obj = new DynamicObject(type);
            for (IDataEntityProperty ip : type.getProperties()) {
                if (!(ip instanceof EntryProp)) {
                    DynamicProperty p = (DynamicProperty) ip;
                    obj.getValues().put(p.getName(), fromColumn(p, row.get(p.getAlias().toLowerCase())));
                }
            }
            byId.put(obj.getPkValue(), obj);
            if (parents != null) {
                DynamicObject parent = parents.get(toLong(row.get(keyColumn.toLowerCase())));
                if (parent != null) {
                    obj.setParent(parent);
                    parent.getDynamicObjectCollection(type.getName()).add(obj);
                }
            }
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip instanceof EntryProp && !byId.isEmpty()) {
                EntryType entry = ((EntryProp) ip).getItemType();
                read(entry, entry.getParentColumn(), byId.keySet(), byId);
            }
        }
        return byId;
    }

    /** n parameter marks: ?,?,... */
    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    private static Long toLong(Object v) {
        return v == null ? null : ((Number) v).longValue();
    }

    private static Object fromColumn(DynamicProperty p, Object v) {
        switch (p.getType()) {
            case "basedata":
                return v == null ? null : reference(p, v);
            case "boolean":
                return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
            case "long":
                return v == null ? 0L : ((Number) v).longValue();
            case "int":
                return v == null ? 0 : ((Number) v).intValue();
            case "decimal":
                return v == null ? BigDecimal.ZERO : v;
            case "date":
                return v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v;
            case "multilang":
                return v == null ? null : new kd.bos.dataentity.entity.LocaleString(v.toString());
            default:
                return v;
        }
    }

    private static Object toColumn(DynamicProperty p, Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            switch (p.getType()) {
                case "long":
                case "int":
                case "basedata":
                    return 0L;
                case "decimal":
                    return BigDecimal.ZERO;
                case "boolean":
                    return "0";
                case "date":
                    return null;
                default:
                    return "";
            }
        }
        if ("boolean".equals(p.getType()) && v instanceof String) {
            return "1".equals(v) || "true".equalsIgnoreCase((String) v) ? "1" : "0";
        }
        return DB.toJdbc(v instanceof kd.bos.dataentity.entity.ILocaleString ? v.toString() : v);
    }

    public static void save(DynamicObject obj) {
        try (TXHandle tx = TX.required()) {
            try {
                write((EntityType) obj.getDataEntityType(), obj, null);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void write(EntityType type, DynamicObject obj, Object parentId) {
        Object id = obj.getPkValue();
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L) || "".equals(id)) {
            id = DB.genLongId(type.getAlias());
            obj.setPkValue(id);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (type instanceof EntryType) {
            columns.add(((EntryType) type).getParentColumn());
            values.add(parentId);
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            if (!(ip instanceof EntryProp)) {
                columns.add(ip.getAlias());
                values.add("id".equals(ip.getName()) ? id : toColumn((DynamicProperty) ip, obj.getValues().get(ip.getName())));
            }
        }
        DB.execute(ROUTE, "MERGE INTO " + type.getAlias() + " (" + String.join(",", columns) + ") KEY (" + type.getKeyColumn()
            + ") VALUES (" + marks(columns.size()) + ")", values.toArray());
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip instanceof EntryProp) {
                EntryType entry = ((EntryProp) ip).getItemType();
                deleteRows(entry, entry.getParentColumn(), Collections.singletonList(id));
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(ip.getName());
                int seq = 0;
                for (DynamicObject row : rows) {
                    seq++;
                    if (row.getValues().get("seq") == null || ((Number) row.getValues().get("seq")).intValue() == 0) {
                        row.getValues().put("seq", seq);
                    }
                    write(entry, row, id);
                }
            }
        }
    }

    public static int delete(EntityType type, Collection<?> ids) {
        if (ids.isEmpty()) {
            return 0;
        }
        try (TXHandle tx = TX.required()) {
            return deleteRows(type, type.getKeyColumn(), ids);
        }
    }

    private static int deleteRows(EntityType type, String keyColumn, Collection<?> keys) {
        if (keys.isEmpty()) {
            return 0;
        }
        String in = marks(keys.size());
        Object[] params = keys.stream().map(Query::toParam).toArray();
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip instanceof EntryProp) {
                EntryType entry = ((EntryProp) ip).getItemType();
                List<Object> childIds = DB.query(ROUTE, "SELECT " + entry.getKeyColumn() + " FROM " + entry.getAlias() + " WHERE "
                    + entry.getParentColumn() + " IN (" + in + ")", params, rs -> {
                        List<Object> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(rs.getLong(1));
                        }
                        return list;
                    });
                deleteRows(entry, entry.getKeyColumn(), childIds);
            }
        }
        return DB.update(ROUTE, "DELETE FROM " + type.getAlias() + " WHERE " + keyColumn + " IN (" + in + ")", params);
    }
}
