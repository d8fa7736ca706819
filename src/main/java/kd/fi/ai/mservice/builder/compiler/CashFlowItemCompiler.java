/*
 * Builds the value handle for one main-table dimension item in two steps. The constructor only
 * stores the context, template item, factor sources and flex mapping item. Compolier then picks
 * the handle, loads the item's assist-account type and gathers the source fields the handle reads.
 * Until Compolier runs, the handle, value type and flex name are null and the field map is empty,
 * so it has to be called before the getters are used.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.AsstactType;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchFlexMappingGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 主表核算维度的一项：设置了通用映射时按影响因素来源取映射值，否则按该项的取值表达式取值
 */
public class CashFlowItemCompiler {
    private final ISingleTaskContext taskContext;
    private final AbstractVchTplItemMap itemMap;
    private final List<VchTplAsstDimFactorSource> factorSources;
    private final String flexMappingItem;
    private AbstractGetValueHandle<Object> getItemHandle;
    private String valueType;
    private String flexName;
    private final Map<String, IVariableMode> selectedFields = new LinkedHashMap<>();

    public CashFlowItemCompiler(ISingleTaskContext taskContext, AbstractVchTplItemMap itemMap,
                                List<VchTplAsstDimFactorSource> factorSources, String flexMappingItem) {
        this.taskContext = taskContext;
        this.itemMap = itemMap;
        this.factorSources = factorSources;
        this.flexMappingItem = flexMappingItem;
    }

    public void Compolier() {
        // A non-blank mapping item selects the mapping handle, and factorSources must then be
        // non-null; a blank or null item falls back to the item's own expression.
        if (StringUtils.isNotBlank(flexMappingItem)) {
            List<String> inputs = new ArrayList<>(factorSources.size());
            // Factor keys keep the order of factorSources, e.g. sources with keys a then b give
            // inputs [a, b].
            factorSources.forEach(s -> inputs.add(s.getFactorKey()));
            getItemHandle = new VchFlexMappingGetHandle(taskContext, itemMap.getAsstDimMapID(), inputs);
        } else {
            getItemHandle = new FormulaGetHandle<>(taskContext, itemMap.getExp(), null);
        }
        // Value type and flex field come from the assist-account type loaded by the item class,
        // whichever handle was chosen above.
        AsstactType asstactType = BaseDataLoader.loadAsstactType(taskContext.getBuildVchContext(), itemMap.getItemClass(),
                () -> itemMap.getItemClass());
        valueType = asstactType.getValueType();
        flexName = asstactType.getFlexField();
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

    public String getFlexName() {
        return flexName;
    }
}
