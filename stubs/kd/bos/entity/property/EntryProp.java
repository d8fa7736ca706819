// Stand-in of the host platform: an entry (a collection of rows in their own table).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        super(name, itemType.getAlias(), "entry");
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
