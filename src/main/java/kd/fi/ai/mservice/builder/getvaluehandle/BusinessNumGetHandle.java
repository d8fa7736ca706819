/*
 * Evaluates the template's business number formula and returns it as text, passing null as the
 * base class's third argument.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * 分录业务编号：按模板表达式取值，未设置时为空
 */
public class BusinessNumGetHandle extends FormulaGetHandle<Object> {

    public BusinessNumGetHandle(ISingleTaskContext taskContext, String formula) {
        super(taskContext, formula, null);
    }

    /**
     * Narrows the formula result to a String through toString. A null result stays null.
     */
    public String GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        Object value = super.GetVchFldValue(fldProperties, sourceRow, extRow);
        return value == null ? null : value.toString();
    }
}
