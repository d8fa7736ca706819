/*
 * Produces a typed field value from a formula string, compiled once when the handle is built. A
 * blank formula gives a constant mode that returns the default value; any other formula gives a
 * FormulaMode. The description shown for the handle is built from two localized strings, loaded
 * once per language into a static map shared by all instances. GetVchFldValue and getVars only
 * delegate to the compiled mode.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.LRUCacheMap;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.v2.fah.utils.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class FormulaGetHandle<T> extends AbstractGetValueHandle<T> {
    protected String formula;
    protected T defValue;
    protected IGetValueMode<T> valueMode;
    /**
     * Shared by every instance and keyed by language code, with an LRU capacity of 16 languages.
     * Each entry maps the two resource keys to their loaded text.
     */
    protected static final Map<String, Map<String,String>> KD_MULTI_LANG_CACHE = new LRUCacheMap<>(16);

    public FormulaGetHandle(ISingleTaskContext taskContext, String formula, T defValue) {
        super(taskContext);
        this.formula = formula;
        this.defValue = defValue;
        this.preCompile();
    }

    public void matchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // Only a non-blank formula compiles to a FormulaMode, so for a blank formula this call
        // does nothing.
        if (valueMode instanceof FormulaMode) {
            FormulaMode<T> formualModel = (FormulaMode<T>)valueMode;
            formualModel.matchBatchFunction(fldProperties, sourceRow);
        }
    }

    public IGetValueMode<T> getValueMode() {
        return valueMode;
    }

    @Override
    public List<IVariableMode> getVars() {
        return valueMode.getVars();
    }

    @Override
    public void Compile() {
        String language = ResManager.getLanguage();
        Map<String,String> langCache = KD_MULTI_LANG_CACHE.get(language);
        // The first compile under a language loads both strings. Later compiles in that language
        // reuse them and skip the resource lookups.
        if(langCache == null){
            langCache = new HashMap<>(24);
            langCache.put("FormulaGetHandle_0",ResManager.loadKDString("未设置表达式","FormulaGetHandle_0", "fi-ai-mservice", new Object[0]));
            langCache.put("FormulaGetHandle_1",ResManager.loadKDString("计算表达式的值为：%s","FormulaGetHandle_1", "fi-ai-mservice", new Object[0]));
            KD_MULTI_LANG_CACHE.put(language,langCache);
        }
        if (StringUtils.isBlank(formula)) {
            valueMode = new ConstMode<>(defValue);
            description = KD_MULTI_LANG_CACHE.get(language).get("FormulaGetHandle_0");
        } else {
            valueMode = new FormulaMode<>(taskContext,formula);
            // The formula text fills the %s slot, so the formula "a+b" yields the localized prefix
            // followed by a+b.
            description = String.format(KD_MULTI_LANG_CACHE.get(language).get("FormulaGetHandle_1"),formula);
        }
    }

    @Override
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // The result comes straight from the mode; with a blank formula that is defValue for every
        // row.
        return valueMode.GetValue(fldProperties, sourceRow, extRow);
    }

    private void preCompile() {
        this.Compile();
    }

    public String getFormula() {
        return formula;
    }
}
