/*
 * Returns the same fixed value for every row, ignores the field map and both rows, and reports no
 * variables.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 常量
 */
public class ConstMode<T> implements IGetValueMode<T> {
    private final T value;

    public ConstMode(T value) {
        this.value = value;
    }

    @Override
    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        return value;
    }

    @Override
    public List<IVariableMode> getVars() {
        // Builds a new empty list on each call, so a caller that adds to it does not affect later
        // calls.
        return new ArrayList<>(0);
    }
}
