/*
 * Evaluates an expression with Apache Commons JEXL. The constructor parses the formula once and
 * turns each variable the script references into a SourceBillFieldMode, joining the dotted
 * segments back into a path. For each row, GetValue binds every path to that row's field value,
 * runs the script and casts the result to T without a check.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * 公式：由表达式库解析和计算，变量为源单字段路径（如 amount * 0.13、entryentity.qty &gt; 0），
 * 计算时变量取当前源单行（或扩展行）的值
 */
public class FormulaMode<T> implements IGetValueMode<T> {
    /**
     * One engine is shared by all instances and caches up to 1024 parsed scripts. strict(false)
     * evaluates null or undefined operands leniently, and silent(false) makes evaluation errors
     * throw instead of returning null.
     */
    private static final JexlEngine JEXL = new JexlBuilder().cache(1024).strict(false).silent(false).create();

    protected final ISingleTaskContext taskContext;
    protected final String formula;
    private final JexlScript script;
    private final List<IVariableMode> vars = new ArrayList<>();

    public FormulaMode(ISingleTaskContext taskContext, String formula) {
        this.taskContext = taskContext;
        this.formula = formula;
        this.script = JEXL.createScript(formula);
        // For example, entryentity.qty > 0 gives the segments [entryentity, qty], which are
        // registered as the path entryentity.qty.
        for (List<String> var : script.getVariables()) {
            vars.add(new SourceBillFieldMode<>(taskContext.getSrcEntityType(), String.join(".", var)));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        MapContext jc = new MapContext();
        for (IVariableMode var : vars) {
            String name = var.getFullPropName();
            // The context key is the full dotted path, the same name the constructor collected, so
            // each script variable finds its value.
            jc.set(name, SourceBillFieldMode.getFieldValue(fldProperties, name, sourceRow, extRow));
        }
        // A class cast problem shows up only where the caller uses the result, because the cast to
        // T is erased at run time.
        return (T) script.execute(jc);
    }

    /**
     * 登记公式中可批量执行的函数调用；表达式中的调用均按行直接计算，没有需登记的调用
     */
    public void matchBatchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }
}
