// Stand-in of the host platform: an entry type (rows keyed fentryid, parent fid, order fseq).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryType extends EntityType {
    public EntryType(String name, String table, String keyColumn, String parentColumn) {
        super(name, table, keyColumn);
        addProperty(new DynamicProperty("seq", "fseq", "int"));
        this.parentColumn = parentColumn;
    }

    private final String parentColumn;

    public String getParentColumn() {
        return parentColumn;
    }
}
