/*
 * Reads a voucher field directly from one source-bill field path. The constructor compiles the
 * path into a SourceBillFieldMode, and the handle passes both its variable list and its per-row
 * value on to that mode. The description is the raw path.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;

/**
 * 直接取源单字段的值
 */
public class SourceFieldGetHandle<T> extends AbstractGetValueHandle<T> {
    private final String propName;
    private SourceBillFieldMode<T> valueMode;

    public SourceFieldGetHandle(ISingleTaskContext taskContext, String propName) {
        super(taskContext);
        this.propName = propName;
        // Compile must run here because valueMode stays null until it does, and getVars and
        // GetVchFldValue would fail without it.
        Compile();
    }

    public String getPropName() {
        return propName;
    }

    /**
     * Calling this again replaces valueMode, so propName is resolved again against the current
     * source entity type.
     */
    @Override
    public void Compile() {
        valueMode = new SourceBillFieldMode<>(taskContext.getSrcEntityType(), propName);
        description = propName;
    }

    @Override
    public List<IVariableMode> getVars() {
        return valueMode.getVars();
    }

    @Override
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        return valueMode.GetValue(fldProperties, sourceRow, extRow);
    }
}
