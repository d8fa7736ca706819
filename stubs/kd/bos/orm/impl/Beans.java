// Stand-in of the host platform: maps the objects of a Java class declared for an entity (attribute
// class="...") to and from entity data: each declared field to the bean property of the same name,
// each entry to a list property of the entry's class.
package kd.bos.orm.impl;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;

public class Beans {
    private static PropertyDescriptor descriptor(Class<?> type, String name) {
        try {
            for (PropertyDescriptor d : Introspector.getBeanInfo(type).getPropertyDescriptors()) {
                if (d.getName().equalsIgnoreCase(name)) {
                    return d;
                }
            }
            return null;
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object toBean(DynamicObject obj, EntityType type) {
        try {
            Object bean = Class.forName(type.getBeanClass()).getDeclaredConstructor().newInstance();
            for (IDataEntityProperty p : type.getProperties()) {
                PropertyDescriptor d = descriptor(bean.getClass(), p.getName());
                Method setter = d == null ? null : d.getWriteMethod();
                if (setter == null) {
                    continue;
                }
                Object v = obj.getValues().get(p.getName());
                if (p instanceof EntryProp) {
                    EntityType item = ((EntryProp) p).getItemType();
                    List<Object> rows = new ArrayList<>();
                    for (DynamicObject row : (Collection<DynamicObject>) v) {
                        rows.add(toBean(row, item));
                    }
                    setter.invoke(bean, rows);
                } else {
                    setter.invoke(bean, convert(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v, setter.getParameterTypes()[0]));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DynamicObject toDynamic(Object bean, EntityType type) {
        DynamicObject obj = new DynamicObject(type);
        try {
            for (IDataEntityProperty p : type.getProperties()) {
                PropertyDescriptor d = descriptor(bean.getClass(), p.getName());
                Method getter = d == null ? null : d.getReadMethod();
                Object v = getter == null ? null : getter.invoke(bean);
                if (p instanceof EntryProp) {
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                    if (v != null) {
                        for (Object row : (Collection<?>) v) {
                            DynamicObject r = toDynamic(row, ((EntryProp) p).getItemType());
                            r.setParent(obj);
                            rows.add(r);
                        }
                    }
                } else if (v != null) {
                    obj.getValues().put(p.getName(), v);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return obj;
    }

    /** Writes the ids given on saving back into the beans. */
    public static void copyIds(DynamicObject obj, Object bean, EntityType type) {
        try {
            PropertyDescriptor id = descriptor(bean.getClass(), "id");
            if (id != null && id.getWriteMethod() != null) {
                id.getWriteMethod().invoke(bean, convert(obj.getPkValue(), id.getWriteMethod().getParameterTypes()[0]));
            }
            for (IDataEntityProperty p : type.getProperties()) {
                PropertyDescriptor d = p instanceof EntryProp ? descriptor(bean.getClass(), p.getName()) : null;
                if (d != null && d.getReadMethod() != null && d.getReadMethod().invoke(bean) != null) {
                    List<DynamicObject> rows = obj.getDynamicObjectCollection(p.getName());
                    int i = 0;
                    for (Object row : (Collection<?>) d.getReadMethod().invoke(bean)) {
                        copyIds(rows.get(i++), row, ((EntryProp) p).getItemType());
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object convert(Object v, Class<?> target) {
        if (v == null) {
            if (!target.isPrimitive()) {
                return null;
            }
            return target == boolean.class ? false : target == long.class ? 0L : target == int.class ? 0 : (Object) 0d;
        }
        if ((target == long.class || target == Long.class) && v instanceof Number) {
            return ((Number) v).longValue();
        }
        if ((target == int.class || target == Integer.class) && v instanceof Number) {
            return ((Number) v).intValue();
        }
        if ((target == boolean.class || target == Boolean.class) && !(v instanceof Boolean)) {
            return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }
        if (target == BigDecimal.class && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        if (target == String.class && !(v instanceof String)) {
            return v.toString();
        }
        if ((target == long.class || target == Long.class) && v instanceof String) {
            return ((String) v).isEmpty() ? 0L : Long.valueOf((String) v);
        }
        return v;
    }
}
