/*
 * Finds an account through an account mapping. Compile creates one SourceFieldGetHandle per factor
 * of the template account. For each row, GetVchFldValue reads every factor, joins the values into
 * a key, and asks BaseDataLoader for the account mapped under the template's mapping id. Failures
 * come back as AccountMapErrorInfo objects instead of null, so callers must check the result type.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.setvaluehandle.AccountSetHandle.AccountMapErrorInfo;
import kd.fi.ai.mservice.builder.setvaluehandle.AccountSetHandle.AccountMapErrorType;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 科目影响因素映射：按模板的影响因素取源单值，在科目映射表（ai_accountmaptype 的映射行）中找科目
 */
public class AccountGetFromMapHandle extends AbstractGetValueHandle<Object> {
    private final VchTplAccts vchTempAccts;
    /**
     * Keyed by factor name in insertion order. A repeated factor replaces the earlier handle but
     * keeps its original position.
     */
    private final Map<String, AbstractGetValueHandle<?>> asstFactorHandles = new LinkedHashMap<>();
    private final Map<String, Long> baseDataMap = new LinkedHashMap<>();

    public AccountGetFromMapHandle(ISingleTaskContext taskContext, VchTplAccts vchTempAccts) {
        super(taskContext);
        this.vchTempAccts = vchTempAccts;
        Compile();
    }

    @Override
    public void Compile() {
        for (VchTplAcctFactorMap factor : vchTempAccts.getFactorMaps()) {
            asstFactorHandles.put(factor.getFactor(), new SourceFieldGetHandle<>(taskContext, factor.getFactor()));
        }
        // The description becomes the template's account name, which AcctGetHandle reuses as its
        // own description.
        description = vchTempAccts.getAcctName();
    }

    public VchTplAccts getVchTempAccts() {
        return vchTempAccts;
    }

    public Map<String, AbstractGetValueHandle<?>> getAsstFactorHandles() {
        return asstFactorHandles;
    }

    public Map<String, Long> getBaseDataMap() {
        return baseDataMap;
    }

    @Override
    public List<IVariableMode> getVars() {
        List<IVariableMode> vars = new ArrayList<>();
        asstFactorHandles.values().forEach(h -> vars.addAll(h.getVars()));
        return vars;
    }

    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // With no factors configured, the result is a MISS_ATTRIBUTE error object rather than a
        // lookup with an empty key.
        if (asstFactorHandles.isEmpty()) {
            return new AccountMapErrorInfo(AccountMapErrorType.MISS_ATTRIBUTE);
        }
        List<String> values = new ArrayList<>(asstFactorHandles.size());
        for (Map.Entry<String, AbstractGetValueHandle<?>> e : asstFactorHandles.entrySet()) {
            Object value = e.getValue().GetVchFldValue(fldProperties, sourceRow, extRow);
            // The first factor that yields null stops the loop with ATTRIBUTE_ERROR. Later factors
            // are not evaluated.
            if (value == null) {
                return new AccountMapErrorInfo(AccountMapErrorType.ATTRIBUTE_ERROR);
            }
            values.add(value.toString());
        }
        // Values are joined with commas in factor order. For example, factor values D01 and M02
        // give the key "D01,M02", which is looked up under the template's mapping id.
        Long accountId = BaseDataLoader.loadMappedAccount(taskContext, vchTempAccts.getMappingid(), String.join(",", values));
        // The result is either a Long account id or a NOT_FOUNT_ACCOUNT error object.
        return accountId == null ? new AccountMapErrorInfo(AccountMapErrorType.NOT_FOUNT_ACCOUNT) : accountId;
    }
}
