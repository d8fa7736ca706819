/*
 * Turns per-dimension formulas into flex dimension data for one source row. Compile builds one
 * AcctItemCompiler per dimension key, using the value type of the dimension type that the
 * subclass's loadItemType returns. For each row, GetVchFldValue evaluates every compiler, reduces
 * base data objects to their ids, maps them to master ids when the dimension type has a value
 * source, and packs the results as FlexData. The two subclasses differ only in how loadItemType
 * resolves a key.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.fi.ai.AsstactType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.compiler.AcctItemCompiler;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 维度组取值：模板为各维度（按维度类型id）设置的取值表达式，取得的基础资料转为其 masterid，组成维度组数据
 */
public abstract class AbstractAcctItemGetHandle extends AbstractGetValueHandle<FlexEntireData> {
    private final Map<String, String> itemFormulas;
    /**
     * The LinkedHashMap keeps itemFormulas' iteration order, so the output FlexData entries follow
     * that order.
     */
    private final Map<String, AcctItemCompiler> acctItemCompilers = new LinkedHashMap<>();

    protected AbstractAcctItemGetHandle(ISingleTaskContext taskContext, Map<String, String> itemFormulas) {
        super(taskContext);
        this.itemFormulas = itemFormulas;
        // Compile runs inside this constructor, before any subclass field is initialized.
        // loadItemType may therefore rely only on taskContext, which super has already set.
        Compile();
    }

    /** 维度类型 */
    protected abstract AsstactType loadItemType(String itemKey);

    @Override
    public void Compile() {
        for (Map.Entry<String, String> item : itemFormulas.entrySet()) {
            // loadItemType is called once per key here and again for every row in GetVchFldValue.
            // If it returns null, either call throws.
            acctItemCompilers.put(item.getKey(), new AcctItemCompiler(taskContext, item.getValue(),
                    loadItemType(item.getKey()).getValueType()));
        }
    }

    public Map<String, AcctItemCompiler> getAcctItemCompilers() {
        return acctItemCompilers;
    }

    @Override
    public List<IVariableMode> getVars() {
        List<IVariableMode> vars = new ArrayList<>();
        // Variables from all compilers are concatenated without de-duplication, so a field used by
        // two dimensions appears twice.
        acctItemCompilers.values().forEach(c -> vars.addAll(c.getSelectedFields().values()));
        return vars;
    }

    @Override
    public FlexEntireData GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        FlexEntireData data = new FlexEntireData();
        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
        for (Map.Entry<String, AcctItemCompiler> item : acctItemCompilers.entrySet()) {
            Object value = item.getValue().getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
            // A base data object is reduced to its primary key before any mapping.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            // A null or empty-string value drops that dimension from the result entirely, instead
            // of storing an empty entry.
            if (value == null || "".equals(value)) {
                continue;
            }
            AsstactType itemType = loadItemType(item.getKey());
            // Only dimension types with a value source id have their value converted to a master
            // id. The lookup uses the book's accounting org and the type's assistant type id.
            // Other values pass through unchanged.
            if (itemType.getValuesourceID() != null) {
                value = kd.fi.ai.mservice.dao.BaseDataLoader.loadAcctItemMasterID(taskContext.getBuildVchContext(), value,
                        itemType.getValuesourceID(), taskContext.getBookInfo().getAcctOrgId(), itemType.getAssistanttypeID());
            }
            FlexProperty property = FlexEntityMetaUtils.getFlexProperty(itemType.getFlexField());
            FlexEntireData.FlexData flexData = data.new FlexData(property, value);
            // The database type follows the final value, for example 123L becomes LONG and "A01"
            // becomes STRING.
            flexData.setDbType(value instanceof Number ? FlexEntireData.FlexFieldDataType.LONG : FlexEntireData.FlexFieldDataType.STRING);
            flexDatas.add(flexData);
        }
        // When every dimension was skipped, the list is empty. The returned data itself is never
        // null.
        data.setFlexDatas(flexDatas);
        return data;
    }
}
