/*
 * Chooses how an entry's account is obtained from the template's source type. Compile picks a
 * formula handle, a factor-mapping handle or a flex-mapping handle, and it leaves no handler for
 * any other type. GetVchFldValue delegates to the chosen handler and normalizes formula results to
 * a long id. Mapping results, including error objects, pass through unchanged.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 分录科目取值：按科目来源选取取值处理。固定科目不取值；表达式取得数值时为科目id；
 * 影响因素映射、通用映射交给各自的处理
 */
public class AcctGetHandle extends AbstractGetValueHandle<Object> {
    private final VchTplAccts vchTempAccts;
    private AbstractGetValueHandle<Object> handler;

    public AcctGetHandle(ISingleTaskContext taskContext, VchTplAccts vchTempAccts) {
        super(taskContext);
        this.vchTempAccts = vchTempAccts;
        Compile();
    }

    @Override
    public void Compile() {
        // Source types are matched case-insensitively. Any other value leaves handler null, which
        // makes this handle return null and report no variables.
        String sourceType = vchTempAccts.getSourcetype();
        if ("exp".equalsIgnoreCase(sourceType)) {
            handler = new FormulaGetHandle<>(taskContext, vchTempAccts.getExp(), null);
        } else if ("mapping".equalsIgnoreCase(sourceType)) {
            handler = new AccountGetFromMapHandle(taskContext, vchTempAccts);
        } else if ("commonmapping".equalsIgnoreCase(sourceType)) {
            // Common mapping receives the factor names in template order, built by factorFields.
            handler = new VchFlexMappingGetHandle(taskContext, vchTempAccts.getMappingid(), factorFields());
        }
        // Without a handler, the description falls back to the template's account number.
        description = handler == null ? vchTempAccts.getAcctNumber() : handler.getDescription();
    }

    private List<String> factorFields() {
        List<String> fields = new ArrayList<>();
        vchTempAccts.getFactorMaps().forEach(f -> fields.add(f.getFactor()));
        return fields;
    }

    public VchTplAccts getVchTempAccts() {
        return vchTempAccts;
    }

    public AbstractGetValueHandle<Object> getHandler() {
        return handler;
    }

    @Override
    public List<IVariableMode> getVars() {
        // Returns a new empty list rather than null, so callers can iterate without checking.
        return handler == null ? new ArrayList<>(0) : handler.getVars();
    }

    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        if (handler == null) {
            return null;
        }
        Object value = handler.GetVchFldValue(fldProperties, sourceRow, extRow);
        if ("exp".equalsIgnoreCase(vchTempAccts.getSourcetype())) {
            // A numeric formula result is truncated to a long id, for example 1001.7 becomes 1001.
            // Any non-numeric result, including a base data object, becomes null.
            return value instanceof Number ? (Object) ((Number) value).longValue() : null;
        }
        return value;
    }
}
