/*
 * Resolves tenants from ai_tenant and cross-tenant voucher links from
 * gl_voucher.relationvoucherid. Tenant lookups return id, tenantid and accountid. isLocalVoucher
 * compares a tenant's tenantid with the tenant id of the current request. The relation lookups map
 * local voucher ids to linked ids in either direction, with 0 meaning no link.
 */
package kd.fi.ai.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 跨租户信息：租户档案 ai_tenant（tenantid、accountid、ismaster），
 * 本租户凭证与其他租户凭证的对应关系记在凭证的 relationvoucherid 上
 */
public class TenantUtil {

    private static final String TENANT = "ai_tenant";
    private static final String TENANT_FIELDS = "id,tenantid,accountid";

    /**
     * 主租户，未配置时为 null
     */
    public static DynamicObject getMasterTenant() {
        // Filters by ismaster = true and takes a single row.
        return QueryServiceHelper.queryOne(TENANT, TENANT_FIELDS, new QFilter("ismaster", "=", Boolean.TRUE).toArray());
    }

    public static DynamicObject queryTenantByPKId(long pkId) {
        return QueryServiceHelper.queryOne(TENANT, TENANT_FIELDS, new QFilter("id", "=", pkId).toArray());
    }

    /**
     * 凭证的来源租户为空或为当前租户时，是本租户的凭证
     */
    public static boolean isLocalVoucher(long sourceTenantId) {
        // A source tenant of 0 means none was recorded, so the voucher counts as local without a
        // query.
        if (sourceTenantId == 0L) {
            return true;
        }
        DynamicObject tenant = queryTenantByPKId(sourceTenantId);
        // A source tenant id not found in ai_tenant also counts as local. Otherwise the stored
        // tenantid must equal the current request's tenant id.
        return tenant == null || RequestContext.get().getTenantId().equals(tenant.getString("tenantid"));
    }

    /**
     * 本租户凭证ID --> 关联租户凭证ID，没有关联的凭证不返回
     */
    public static Map<Long, Long> getRelationVoucherIds(Set<Long> voucherIds) {
        // null or empty input returns an immutable empty map, so callers must not add to it.
        if (voucherIds == null || voucherIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Long> result = new HashMap<>(voucherIds.size());
        for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "id,relationvoucherid", new QFilter("id", "in", voucherIds).toArray())) {
            long relationId = voucher.getLong("relationvoucherid");
            // Vouchers with relationvoucherid 0 are left out; for example, ids {1,2} with links
            // {1→9, 2→0} give {1→9}.
            if (relationId != 0L) {
                result.put(voucher.getLong("id"), relationId);
            }
        }
        return result;
    }

    /**
     * 关联租户凭证ID --> 本租户凭证ID
     */
    public static Map<Long, Long> getRelationVoucherIdsKeyIsRelationId(Set<Long> voucherIds) {
        Map<Long, Long> result = new HashMap<>(voucherIds.size());
        // Inverts the mapping, so {1→9} becomes {9→1}. If two local vouchers link to the same id,
        // the later put wins.
        getRelationVoucherIds(voucherIds).forEach((local, relation) -> result.put(relation, local));
        return result;
    }

    /**
     * 关联租户的凭证ID，没有关联时为 0
     */
    public static long getRelationVoucherIdByGLService(Long voucherId) {
        DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher", "id,relationvoucherid", new QFilter("id", "=", voucherId).toArray());
        // A missing voucher and an unlinked voucher both give 0.
        return voucher == null ? 0L : voucher.getLong("relationvoucherid");
    }
}
