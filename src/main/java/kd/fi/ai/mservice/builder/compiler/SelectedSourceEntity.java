/*
 * Reads source bill data for one entity of the source bill, either its header or one of its
 * entries. load decides which fields to query, caches a property descriptor per field, queries the
 * bills by id and groups the returned rows by bill id. The getters then hand out these live maps.
 * Rows of an entry also carry header fields, so one row serves both levels.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;

/**
 * 选定的源单数据：一个源单实体（单据头或一个分录）上模板用到的字段，按单据id分组的数据行。
 * 分录的数据行每个分录行一行，同时带单据头字段。
 */
public class SelectedSourceEntity {
    private final EntityType entityType;
    private final Map<String, DynamicProperty> fldProperties = new HashMap<>();
    private final Map<Object, List<DynamicObject>> sourceRows = new HashMap<>();
    private final Map<String, SelectedCustEntity> selectedCustEntities = new HashMap<>();
    private DynamicProperty entryPKProperty;

    public SelectedSourceEntity(EntityType entityType) {
        this.entityType = entityType;
    }

    /**
     * 按单据id取数：单据头取 id 及字段，分录另取分录主键，每个分录行一行
     */
    public void load(MainEntityType srcEntityType, Collection<IVariableMode> vars, Collection<Object> billIds) {
        // LinkedHashSet keeps the query column order and drops fields named by several variables;
        // "id" comes first because rows are grouped by it.
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        // Entity types are compared by reference, so any entity other than the main type counts as
        // an entry.
        boolean isEntry = entityType != srcEntityType;
        if (isEntry) {
            String pk = entityType.getName() + ".id";
            entryPKProperty = new SourceBillFieldMode<>(srcEntityType, pk).getSourceField();
            fields.add(pk);
        }
        for (IVariableMode var : vars) {
            String name = var.getFullPropName();
            // Only the first path segment is checked. For example, entryentity.amount yields
            // entryentity: it is queried when this entity is entryentity and left out for another
            // entry or the header, while header fields such as billno are always kept.
            String first = name.split("\\.")[0];
            boolean inOtherEntry = srcEntityType.getProperty(first) instanceof kd.bos.entity.property.EntryProp
                    && !first.equalsIgnoreCase(entityType.getName());
            if (!inOtherEntry) {
                fields.add(name);
            }
        }
        for (String field : fields) {
            fldProperties.put(field, new SourceBillFieldMode<>(srcEntityType, field).getSourceField());
        }
        QFilter filter = new QFilter("id", "in", billIds);
        for (DynamicObject row : QueryServiceHelper.query(srcEntityType.getName(), String.join(",", fields), filter.toArray())) {
            // On an entry, rows whose entry id is null carry no entry line and are skipped.
            if (isEntry && row.get(entityType.getName() + ".id") == null) {
                continue;
            }
            sourceRows.computeIfAbsent(row.get("id"), k -> new ArrayList<>()).add(row);
        }
    }

    public EntityType getEntityType() { return entityType; }
    public Map<String, DynamicProperty> getFldProperties() { return fldProperties; }
    public Map<Object, List<DynamicObject>> getSourceRows() { return sourceRows; }
    public Map<String, SelectedCustEntity> getSelectedCustEntities() { return selectedCustEntities; }
    public DynamicProperty getEntryPKProperty() { return entryPKProperty; }
}
