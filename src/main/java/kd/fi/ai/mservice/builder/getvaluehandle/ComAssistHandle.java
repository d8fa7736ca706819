/*
 * Evaluates the public auxiliary accounting items of the book's account table. Compile pairs each
 * item with the formula keyed by its sequence number. GetVchFldValue then evaluates every paired
 * formula for a row and collects one ComAssistData per item. Items without a formula are never
 * compiled and so never appear in the result.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.ComAssistData;
import kd.fi.ai.ComAssistResultDataCol;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.compiler.ComAssistCompiler;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.util.AiCommonFieldUtils;

/**
 * 公共辅助核算取值：科目表的各公共辅助核算项（按序号）取模板设置的表达式的值
 */
public class ComAssistHandle extends AbstractGetValueHandle<ComAssistResultDataCol> {
    private final Map<String, String> seqFormulas;
    /**
     * Keyed by item in the order AiCommonFieldUtils returns them for the account table, which is
     * also the output order.
     */
    private final Map<CommonAssistItem, ComAssistCompiler> comAssistCompilers = new LinkedHashMap<>();

    public ComAssistHandle(ISingleTaskContext taskContext, Map<String, String> seqFormulas) {
        super(taskContext);
        this.seqFormulas = seqFormulas;
        Compile();
    }

    @Override
    public void Compile() {
        // With no formulas, Compile returns before reading the book info, so an empty map works
        // even when no book is set.
        if (seqFormulas.isEmpty()) {
            return;
        }
        for (CommonAssistItem item : AiCommonFieldUtils.getComAssist(taskContext.getBookInfo().getAccountTableId())) {
            // Formulas are keyed by the sequence number as decimal text, so an item with seq 2
            // looks up "2".
            String formula = seqFormulas.get(String.valueOf(item.getSeq()));
            if (formula != null) {
                comAssistCompilers.put(item, new ComAssistCompiler(taskContext, formula));
            }
        }
    }

    public Map<CommonAssistItem, ComAssistCompiler> getComAssistCompilers() {
        return comAssistCompilers;
    }

    @Override
    public List<IVariableMode> getVars() {
        List<IVariableMode> vars = new ArrayList<>();
        comAssistCompilers.values().forEach(c -> vars.addAll(c.getGetItemHandle().getVars()));
        return vars;
    }

    @Override
    public ComAssistResultDataCol GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // Returns null, not an empty collection, when no item was compiled.
        if (comAssistCompilers.isEmpty()) {
            return null;
        }
        ComAssistResultDataCol result = new ComAssistResultDataCol();
        for (Map.Entry<CommonAssistItem, ComAssistCompiler> e : comAssistCompilers.entrySet()) {
            Object value = e.getValue().getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
            if (value instanceof DynamicObject) {
                // Base data objects are stored as their primary key.
                value = ((DynamicObject) value).getPkValue();
            }
            // Unlike the dimension handlers, a null value is still recorded here. The value source
            // is stored as its String.valueOf form.
            result.getResult().add(new ComAssistData(e.getKey().getSeq(), String.valueOf(e.getKey().getValuesource()), value));
        }
        return result;
    }
}
