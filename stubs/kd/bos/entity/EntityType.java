// Stand-in of the host platform: an entity or entry type read from the entity declarations.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityType implements IDataEntityType {
    private final String name;
    private final String table;
    private final String keyColumn;
    private EntityType parent;
    private String beanClass;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public EntityType(String name, String table, String keyColumn) {
        this.name = name;
        this.table = table;
        this.keyColumn = keyColumn;
        addProperty(new DynamicProperty("id", keyColumn, "long"));
    }

    @Override
    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    /** The table of the type. */
    public String getAlias() {
        return table;
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    public EntityType getParent() {
        return parent;
    }

    public void setParent(EntityType parent) {
        this.parent = parent;
    }

    /** The Java class whose objects this type stores, when one is declared (attribute class). */
    public String getBeanClass() {
        return beanClass;
    }

    public void setBeanClass(String beanClass) {
        this.beanClass = beanClass;
    }

    public ISimpleProperty getPrimaryKey() {
        return getProperty("id");
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public final void addProperty(DynamicProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            if (!(property instanceof EntryProp)) {
                return;
            }
            properties.remove(old);
        }
        property.setParent(this);
        properties.add(property);
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public IDataEntityProperty findProperty(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            IDataEntityProperty found = properties.get(name);
            // a field of an entry is found by its name alone too
            for (IDataEntityProperty p : properties) {
                if (found == null && p instanceof EntryProp) {
                    found = ((EntryProp) p).getItemType().findProperty(name);
                }
            }
            return found;
        }
        IDataEntityProperty head = properties.get(name.substring(0, dot));
        if (head instanceof EntryProp) {
            return ((EntryProp) head).getItemType().findProperty(name.substring(dot + 1));
        }
        return head;
    }

    @Override
    public String toString() {
        return name;
    }
}
