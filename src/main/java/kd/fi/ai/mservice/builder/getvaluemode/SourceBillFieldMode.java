/*
 * Represents one source-bill field path both as a value mode and as a variable. The constructor
 * resolves the path against the source entity metadata into a new property named by that path.
 * getFieldValue reads from a separate extension row that holds the path, then through a property
 * from fldProperties, and otherwise by a plain get on the source row; a referenced data object is
 * reduced to its primary key value.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * 源单字段：字段路径（如 amount、entryentity.amount、customer.number），值取自扩展行或源单行
 */
public class SourceBillFieldMode<T> implements IGetValueMode<T>, IVariableMode {
    private final String fullPropName;
    private final DynamicProperty sourceField;

    public SourceBillFieldMode(MainEntityType srcEntityType, String fullPropName) {
        this.fullPropName = fullPropName;
        this.sourceField = resolve(srcEntityType, fullPropName);
    }

    /**
     * 沿路径解析字段，返回的字段以完整路径为名、以所在实体（单据头或分录）为父
     */
    private static DynamicProperty resolve(MainEntityType srcEntityType, String path) {
        EntityType owner = srcEntityType;
        EntityType current = srcEntityType;
        DynamicProperty last = null;
        // An entry segment moves both the owner and the lookup scope into the entry, while a
        // base-data segment moves only the lookup scope, so customer.number stays owned by the
        // header. Any other segment ends the walk, and later segments resolve to null.
        for (String seg : path.split("\\.")) {
            last = current == null ? null : current.getProperty(seg);
            if (last instanceof EntryProp) {
                owner = ((EntryProp) last).getItemType();
                current = owner;
            } else if (last instanceof BasedataProp) {
                current = EntityMetadataCache.getDataEntityType(((BasedataProp) last).getBaseEntityId());
            } else {
                current = null;
            }
        }
        // If the last segment did not resolve, the property falls back to the type "text".
        DynamicProperty field = new DynamicProperty(path, path, last == null ? "text" : last.getType());
        field.setParent(owner);
        return field;
    }

    @Override
    public String getFullPropName() {
        return fullPropName;
    }

    public DynamicProperty getSourceField() {
        return sourceField;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        return (T) getFieldValue(fldProperties, fullPropName, sourceRow, extRow);
    }

    static Object getFieldValue(Map<String, DynamicProperty> fldProperties, String name, DynamicObject sourceRow, DynamicObject extRow) {
        // The identity check skips the extension lookup when the extension row is the source row
        // itself.
        if (extRow != null && extRow != sourceRow && extRow.containsProperty(name)) {
            return extRow.get(name);
        }
        DynamicProperty prop = fldProperties == null ? null : fldProperties.get(name);
        // A property found in fldProperties is read with getValueFast; a path that is not in the
        // map falls back to a get by name on the source row.
        Object value = prop != null ? prop.getValueFast(sourceRow) : sourceRow.get(name);
        // For example, customer holds a DynamicObject, so its primary key value is returned
        // instead of the object.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Override
    public List<IVariableMode> getVars() {
        List<IVariableMode> vars = new ArrayList<>(1);
        // The mode reports itself as its only variable.
        vars.add(this);
        return vars;
    }
}
