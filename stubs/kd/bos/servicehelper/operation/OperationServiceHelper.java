// Stand-in of the host platform: operations on entity objects. Save and delete work as the ORM does; a
// status operation (submit, audit, unaudit, ...) moves the status field; nothing more.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.Persister;
import kd.bos.orm.impl.Schema;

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
        List<Object> existing = new ArrayList<>();
        for (DynamicObject obj : Persister.load(type, ids)) {
            existing.add(obj.getPkValue());
        }
        if ("delete".equals(operationKey)) {
            Persister.delete(type, existing);
        } else {
            for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(entityName)) {
                if (operationKey.equals(op.get("key")) && op.get("parameter") instanceof Map && !existing.isEmpty()) {
                    Map<?, ?> parameter = (Map<?, ?>) op.get("parameter");
                    String column = type.getProperty((String) parameter.get("statusProp")).getAlias();
                    for (Object id : existing) {
                        DB.execute(DBRoute.of(type.getDBRouteKey()), "UPDATE " + type.getAlias() + " SET " + column + " = ? WHERE fid = ?",
                            new Object[] {parameter.get("value"), id});
                    }
                }
            }
        }
        OperationResult result = new OperationResult();
        result.setSuccessPkIds(existing);
        result.setSuccess(true);
        return result;
    }
}
