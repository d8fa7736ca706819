/*
 * Wraps one common assist item's formula in a formula handle, built once in the constructor with a
 * null third argument, and exposes it only as the general value-handle type.
 */
package kd.fi.ai.mservice.builder.compiler;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;

/**
 * 一个公共辅助核算项的取值表达式
 */
public class ComAssistCompiler {
    private final FormulaGetHandle<Object> getItemHandle;

    public ComAssistCompiler(ISingleTaskContext taskContext, String formula) {
        this.getItemHandle = new FormulaGetHandle<>(taskContext, formula, null);
    }

    public AbstractGetValueHandle<Object> getGetItemHandle() {
        return getItemHandle;
    }
}
