/*
 * Checks that an organisation used as a dimension value carries a required organisation function,
 * caching each answer, and looks up an organisation function's name by id.
 */
package kd.fi.ai.mservice.dao;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织职能类型：组织作维度值时须具备维度要求的职能
 */
public class OrgBizTypeDao {

    /**
     * 值来源为组织、要求职能且值为组织id时，组织须具备该职能；结果按 组织+职能 缓存
     */
    public static boolean checkOrgType(Map<Object, Boolean> cache, Object value, String orgFuncNumber, String valueSource) {
        // Any other value source, an empty function number or a non-Long value passes without a
        // query.
        if (!"bos_org".equals(valueSource) || orgFuncNumber == null || orgFuncNumber.isEmpty() || !(value instanceof Long)) {
            return true;
        }
        // The key joins id and function number, e.g. 100|01, so each pair queries the database
        // once per cache.
        return cache.computeIfAbsent(value + "|" + orgFuncNumber, k -> QueryServiceHelper.exists("bos_org",
                new QFilter("id", "=", value).and(new QFilter("orgfuncs.orgfunc.number", "=", orgFuncNumber)).toArray()));
    }

    public static String getOryTypeNameById(Long orgTypeId, String billType) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_orgfunc", "name", new QFilter("id", "=", orgTypeId).toArray());
        // An unknown id yields an empty string rather than null.
        return row == null ? "" : row.getString("name");
    }
}
