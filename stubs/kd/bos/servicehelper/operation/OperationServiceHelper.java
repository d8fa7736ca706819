// Stand-in of the host platform: operations on entity objects. Save and delete work as the ORM does; a
// status operation (submit, audit, unaudit, ...) moves the status field. The one addition: the delete
// operation on the voucher entity gl_voucher (the GL app's) also removes the deleted vouchers' business
// vouchers (ai_bizvoucher) and bill-voucher links (ai_daptracker), entries first, through the given
// code's BuildVoucherUtils.batchExcuteDelDataFromVid; nothing more.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.Persister;
import kd.bos.orm.impl.Query;
import kd.bos.orm.impl.Schema;
import kd.bos.orm.query.QFilter;
import kd.fi.ai.mservice.util.BuildVoucherUtils;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] objs, OperateOption option) {
        MainEntityType type = Schema.get(entityName);
        List<Object> ids = new ArrayList<>();
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        for (Object obj : objs) {
            if (obj instanceof DynamicObject) {
                dynamicObjects.add((DynamicObject) obj);
            } else {
                ids.add(obj);
            }
        }
        if ("save".equals(operationKey) && !dynamicObjects.isEmpty()) {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        }
        for (DynamicObject obj : dynamicObjects) {
            ids.add(obj.getPkValue());
        }
        Set<String> found = new HashSet<>();
        if (!ids.isEmpty()) {
            Query.ids(entityName, new QFilter("id", "in", ids).toArray(), null, -1).forEach(id -> found.add(id.toString()));
        }
        List<Object> existing = new ArrayList<>();
        for (Object id : ids) {
            if (found.contains(id.toString().trim())) {
                existing.add(Long.valueOf(id.toString().trim()));
            }
        }
        if ("delete".equals(operationKey)) {
            Persister.delete(type, existing);
            if ("gl_voucher".equals(entityName) && !existing.isEmpty()) {
                Set<Long> voucherIds = new HashSet<>();
                existing.forEach(id -> voucherIds.add((Long) id));
                BuildVoucherUtils.batchExcuteDelDataFromVid(voucherIds);
            }
        } else {
            for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(entityName)) {
                if (operationKey.equals(op.get("key")) && op.get("parameter") instanceof Map && !existing.isEmpty()) {
                    Map<?, ?> parameter = (Map<?, ?>) op.get("parameter");
                    String column = type.getProperty((String) parameter.get("statusProp")).getAlias();
                    List<Object> params = new ArrayList<>();
                    params.add(parameter.get("value"));
                    params.addAll(existing);
                    DB.execute(DBRoute.of(type.getDBRouteKey()), "UPDATE " + type.getAlias() + " SET " + column + " = ? WHERE fid IN ("
                        + String.join(",", Collections.nCopies(existing.size(), "?")) + ")", params.toArray());
                }
            }
        }
        OperationResult result = new OperationResult();
        result.setSuccessPkIds(existing);
        // The result always reports success, and no validation or operation plugin runs, whereas
        // the platform's operation can refuse objects and report errors for them.
        result.setSuccess(true);
        return result;
    }
}
