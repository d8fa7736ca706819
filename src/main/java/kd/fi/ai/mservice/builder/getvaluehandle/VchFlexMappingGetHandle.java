/*
 * Looks up an account number through a configured mapping. Each input field is read from the
 * source row by its own SourceFieldGetHandle, and the values are joined with commas into one
 * lookup key. BaseDataLoader then resolves that key for the mapping id and the booking date. The
 * result is wrapped as a FahMappingAccountResult: a success holding the number, or a failure with
 * a localized message that names the mapping and the input. Because the constructor compiles the
 * input handles, getVars reports every field the lookup depends on.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.v2.fah.dto.FahMappingAccountResult;

/**
 * 通用映射取科目：按输入字段的源单值，在映射（ai_accountmaptype 的映射行）中找记账日期有效的科目编码
 */
public class VchFlexMappingGetHandle extends AbstractGetValueHandle<Object> {
    private final long mappingId;
    private final List<String> inputFields;
    /**
     * Compile fills this in the same order as inputFields, and the lookup key depends on that
     * order.
     */
    private final List<SourceFieldGetHandle<Object>> inputHandles = new ArrayList<>();

    public VchFlexMappingGetHandle(ISingleTaskContext taskContext, long mappingId, List<String> inputFields) {
        super(taskContext);
        this.mappingId = mappingId;
        this.inputFields = inputFields;
        Compile();
    }

    @Override
    public void Compile() {
        for (String field : inputFields) {
            inputHandles.add(new SourceFieldGetHandle<>(taskContext, field));
        }
        description = String.join(",", inputFields);
    }

    @Override
    public List<IVariableMode> getVars() {
        List<IVariableMode> vars = new ArrayList<>();
        // Each input handle contributes exactly one variable, so a field listed twice also appears
        // twice here.
        inputHandles.forEach(h -> vars.addAll(h.getVars()));
        return vars;
    }

    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // Passes a null booking date on to the lookup; the loader decides what a null date means.
        return GetVchFldValue(fldProperties, sourceRow, extRow, null);
    }

    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow, Date bookDate) {
        List<String> values = new ArrayList<>(inputHandles.size());
        for (SourceFieldGetHandle<Object> handle : inputHandles) {
            Object value = handle.GetVchFldValue(fldProperties, sourceRow, extRow);
            // A null value becomes an empty string so that each field still keeps its slot in the
            // key; for example, inputs C001 and null give the key "C001,".
            values.add(value == null ? "" : value.toString());
        }
        String number = BaseDataLoader.loadMappedAccountNumber(taskContext, mappingId, String.join(",", values), bookDate);
        // A missing mapping result is returned as a failure object instead of being thrown, so the
        // caller decides how to report it.
        if (number == null) {
            return FahMappingAccountResult.fail(String.format(ResManager.loadKDString("映射“%1$s”没有输入值“%2$s”的映射结果。",
                    "VchFlexMappingGetHandle_0", "fi-ai-mservice"), mappingId, String.join(",", values)));
        }
        return FahMappingAccountResult.success(number);
    }
}
