/*
 * Holds data with no logic of its own: an entity key plus two maps that start empty and are filled
 * by callers through the getters, which return the live maps themselves.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 源单分录行的扩展实体数据：按源单分录主键分组的扩展行
 */
public class SelectedCustEntity {
    private final String entityKey;
    private final Map<String, DynamicProperty> fldProperties = new HashMap<>();
    /**
     * Each string key maps to a list of extension rows.
     */
    private final Map<String, List<DynamicObject>> sourceRows = new HashMap<>();

    public SelectedCustEntity(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getEntityKey() { return entityKey; }
    public Map<String, DynamicProperty> getFldProperties() { return fldProperties; }
    public Map<String, List<DynamicObject>> getSourceRows() { return sourceRows; }
}
