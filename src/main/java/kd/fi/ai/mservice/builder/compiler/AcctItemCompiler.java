/*
 * Compiles one accounting-dimension formula into a formula handle and records the source fields
 * that formula reads, keyed by full property path, together with the dimension's value type.
 * Callers read the handle, the field map and the value type through the getters.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 一个核算维度的取值：模板为该维度设置的取值表达式
 */
public class AcctItemCompiler {
    private final String valueType;
    private final FormulaGetHandle<Object> getItemHandle;
    /**
     * Keeps insertion order; a path referenced twice keeps its first position, and the later
     * variable object replaces the earlier one.
     */
    private final Map<String, IVariableMode> selectedFields = new LinkedHashMap<>();

    public AcctItemCompiler(ISingleTaskContext taskContext, String formula, String valueType) {
        this.valueType = valueType;
        this.getItemHandle = new FormulaGetHandle<>(taskContext, formula, null);
        for (IVariableMode var : getItemHandle.getVars()) {
            selectedFields.put(var.getFullPropName(), var);
        }
    }

    public AbstractGetValueHandle<Object> getGetItemHandle() {
        return getItemHandle;
    }

    public Map<String, IVariableMode> getSelectedFields() {
        return selectedFields;
    }

    public String getValueType() {
        return valueType;
    }
}
