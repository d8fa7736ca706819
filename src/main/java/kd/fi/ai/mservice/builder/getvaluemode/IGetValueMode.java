/*
 * Contract for computing a typed value from a source row, optionally with an extension row, and
 * for listing the source-field variables that computation reads.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 取值方式：按源单数据行取值
 */
public interface IGetValueMode<T> {
    T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow);

    List<IVariableMode> getVars();
}
