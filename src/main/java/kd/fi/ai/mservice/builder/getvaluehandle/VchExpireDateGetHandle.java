/*
 * Evaluates the template's expire-date formula for each row and keeps the result only when it is a
 * Date.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * 分录到期日：按模板表达式取值，未设置时为空
 */
public class VchExpireDateGetHandle extends FormulaGetHandle<Object> {

    public VchExpireDateGetHandle(ISingleTaskContext taskContext, String formula) {
        super(taskContext, formula, null);
    }

    /**
     * Any result that is not a Date, such as a string, a number or null, comes back as null rather
     * than failing a cast.
     */
    public Date GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        Object value = super.GetVchFldValue(fldProperties, sourceRow, extRow);
        return value instanceof Date ? (Date) value : null;
    }
}
