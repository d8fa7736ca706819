// Stand-in of the host platform: an entity's data as named values, its entries as collections and its
// base-data fields as the referred objects (loaded when first read).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.impl.Persister;

public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private DynamicObject parent;
    private boolean lazy;

    public DynamicObject(IDataEntityType type) {
        this.type = (EntityType) type;
        if (this.type != null) {
            for (IDataEntityProperty p : this.type.getProperties()) {
                if (p instanceof EntryProp) {
                    values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType(), this));
                }
            }
        }
    }

    /** An object referred to by id whose values are read when first asked for. */
    public static DynamicObject reference(EntityType type, Object id) {
        DynamicObject obj = new DynamicObject(type);
        obj.values.put("id", id);
        obj.lazy = true;
        return obj;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    private void ensureLoaded() {
        if (lazy) {
            lazy = false;
            Persister.fill(this);
        }
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type != null && type.findProperty(name) != null);
    }

    public Object get(String name) {
        if (!"id".equalsIgnoreCase(name)) {
            ensureLoaded();
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            // a reference held by its id alone (e.g. an entity number): "x.id" is that id
            return "id".equalsIgnoreCase(name.substring(dot + 1)) ? head : null;
        }
        if (name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        ensureLoaded();
        if (value instanceof DynamicObjectCollection || type == null) {
            values.put(name, value);
            return;
        }
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            p = type.getProperty(name.substring(0, name.length() - 3));
            if (p != null && "basedata".equals(p.getType())) {
                name = p.getName();
            }
        }
        if (p != null && "basedata".equals(p.getType()) && value != null && !(value instanceof DynamicObject)) {
            value = Persister.reference(p, value);
        }
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object id) {
        values.put("id", id);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? new Date(((Date) v).getTime()) : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        values.put(name, rows);
        return rows;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    /** The values held, by property name (entries as collections, base data as objects). */
    public Map<String, Object> getValues() {
        ensureLoaded();
        return values;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
