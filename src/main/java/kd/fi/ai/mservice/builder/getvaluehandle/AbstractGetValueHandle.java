/*
 * Base class for value handles that read a field value from a source row. Each subclass shown
 * assigns its own fields and then calls Compile from its constructor. getVars exposes the source
 * variables the handle needs, and GetVchFldValue evaluates it for one row.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 取值处理基类：子类设好自身字段后再编译
 */
public abstract class AbstractGetValueHandle<T> implements IGetValueHandle {
    protected ISingleTaskContext taskContext;
    /**
     * Stays null unless a subclass assigns it, as AcctGetHandle and AccountGetFromMapHandle do in
     * Compile.
     */
    protected String description;

    public AbstractGetValueHandle(ISingleTaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public abstract void Compile();

    public abstract List<IVariableMode> getVars();

    public abstract T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow);

    @Override
    public String getDescription() {
        return description;
    }
}
