// Stand-in of the host platform: a declared field of an entity: its name, column and type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityType;

public class DynamicProperty implements ISimpleProperty {
    private final String name;
    private final String alias;
    private final String type;
    private EntityType parent;

    public DynamicProperty(String name, String alias, String type) {
        this.name = name;
        this.alias = alias;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    /** text, long, int, decimal, date, boolean, basedata or entry. */
    public String getType() {
        return type;
    }

    public EntityType getParent() {
        return parent;
    }

    public void setParent(EntityType parent) {
        this.parent = parent;
    }

    public Object getValueFast(DynamicObject obj) {
        return obj.get(name);
    }

    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }
}
