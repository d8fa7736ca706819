/*
 * Answers which source bills produced which vouchers, and the reverse, using the bill–voucher
 * tracking rows in t_ai_daptracker; it also lists the bill entities configured in t_ai_dapconfig
 * for voucher generation. The local lookups split id collections into chunks of 1000, query each
 * chunk through FahAiTrackerDao or plain SQL, and merge the chunk results into one map. The
 * cross-tenant variants return a map with keys "data", "tenantId" and "accountId", telling the
 * caller which tenant and account the returned ids belong to. When a voucher's tracking rows live
 * in another tenant, they map the voucher to its related voucher through TenantUtil and fetch
 * bills from that tenant's API through CtsyApiDispatchServiceHelper. The class keeps no instance
 * state, so calls do not depend on each other's order.
 */
package kd.fi.ai.mservice.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.ai.service.DapQueryDataService;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.TenantUtil;
import kd.fi.v2.fah.constant.enums.event.EventReverseStatusEnum;
import kd.fi.v2.fah.dao.FahAiTrackerDao;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;

public class DapQueryDataServiceImpl implements DapQueryDataService {

    private static final Log logger = LogFactory.getLog(DapQueryDataServiceImpl.class);
    /**
     * Relative API path read by pageQueryBill with a GET on the other tenant; the request carries
     * the voucher id plus pageSize and pageNo.
     */
    private static final String QUERY_BILL_URL = "v2/ai/ai_daptracker/queryBill";
    /**
     * Relative API path that batchGetSourceBillInfoByVchId posts to, with a JSON body of the form
     * {"voucherIds": [...]}.
     */
    private static final String QUERY_BILL_BY_VCHIDS = "v2/ai/queryBillByVchIds";

    @Override
    public Set<String> getCanBuildVoucherBillNames() {
        Set<String> billTypes = new HashSet<>(16);
        // Selects only configs flagged with fisdap = '1', and uses distinct so each bill entity
        // number appears once.
        String sql = "select distinct fbillentity from t_ai_dapconfig where fisdap = '1'";
        // Try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet queryDataSet = DB.queryDataSet(DapQueryDataServiceImpl.class.getName(), DBRoute.of("fi"), sql)) {
            for (Row row : queryDataSet) {
                String billType = row.getString("fbillentity");
                billTypes.add(billType);
            }
        }
        return billTypes;
    }

    @Override
    public Map<Long, Set<Long>> getVoucherInfofromBill(String billName, Collection<Long> ids) {
        // Null or empty input returns the immutable Collections.emptyMap(), so callers must not
        // add to the result.
        if (null == billName || null == ids || ids.isEmpty()) {
            return Collections.emptyMap();
        }
        // billId--voucherIds
        Map<Long, Set<Long>> result = new HashMap<>(ids.size());
        // 分批获取数据
        List<Collection<Long>> splitSet = DapBuildVoucherCommonUtil.splitCollection(ids, 1000);
        for (Collection<Long> idSet : splitSet) {
            // 一对多的关系  BillId (1)-- VoucherId(*)
            Map<Long, Set<Long>> billIdVoucherIdsMap = FahAiTrackerDao.getBillIdAndVoucherIdsByTracker(billName, idSet);
            for (Map.Entry<Long, Set<Long>> entry : billIdVoucherIdsMap.entrySet()) {
                // computeIfAbsent plus addAll builds a union instead of replacing: if one chunk
                // gives {5:[10]} and another gives {5:[11]}, the result is {5:[10,11]}.
                result.computeIfAbsent(entry.getKey(), k -> new HashSet<>()).addAll(entry.getValue());
            }
        }
        return result;
    }

    @Override
    public Map<String, Set<Long>> getSourceBillInfoByVchId(Long vchId) {
        // Passes the id straight to the DAO with no null check, unlike the batch variant below.
        return FahAiTrackerDao.getBillTypeAndIdsByVoucherId(vchId);
    }

    @Override
    public Map<String, Set<Long>> getSourceBillInfoByVchIdSet(Collection<Long> vchIds) {
        if (null == vchIds || vchIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // key : billType ; values: billIds
        Map<String, Set<Long>> result = new HashMap<>(vchIds.size());
        // 分批获取数据
        List<Collection<Long>> splitSet = DapBuildVoucherCommonUtil.splitCollection(vchIds, 1000);
        for (Collection<Long> idSet : splitSet) {
            // 一对多的关系  BillId (1)-- VoucherId(*)
            Map<String, Set<Long>> billTypeAndBillIds = FahAiTrackerDao.getBillTypeAndIdsByVoucherIdSet(idSet);
            for (Map.Entry<String, Set<Long>> entry : billTypeAndBillIds.entrySet()) {
                result.computeIfAbsent(entry.getKey(), k -> new HashSet<>()).addAll(entry.getValue());
            }
        }
        return result;
    }

    @Override
    public BillToVchRelationDto getBillToVchRelationDtoByVchIDSet(Collection<Long> voucherIds) {
        // Empty input yields a fresh DTO whose datas was never set; non-empty input always sets a
        // map, even an empty one.
        if (null == voucherIds || voucherIds.isEmpty()) {
            return new BillToVchRelationDto();
        }
        // A null bill type is passed through to the shared method; how null is treated is up to
        // the DAO query.
        return this.getBillToVchReDtoByBillTypeVchIDSet(null, voucherIds);
    }

    @Override
    public BillToVchRelationDto getBillToVchReDtoByBillTypeVchIDSet(String billType, Collection<Long> voucherIds) {
        if (null == voucherIds || voucherIds.isEmpty()) {
            return new BillToVchRelationDto();
        }
        // 单据关联关系
        BillToVchRelationDto billToVchRelationDto = new BillToVchRelationDto();
        // 单据类型 --> 单据ID--凭证ID
        Map<String, List<Long[]>> listMap = new HashMap<>(voucherIds.size());
        // 分批获取数据
        List<Collection<Long>> splitSet = DapBuildVoucherCommonUtil.splitCollection(voucherIds, 1000);
        for (Collection<Long> idSet : splitSet) {
            // 一对多的关系  BillId (1)-- VoucherId(*)
            Map<String, List<Long[]>> billInfo = FahAiTrackerDao.getBillToVchRelationDtoByVchIDSet(billType, idSet);
            // A chunk with no matches adds nothing; skipping it avoids creating empty entries.
            if (billInfo.isEmpty()) {
                continue;
            }
            for (Map.Entry<String, List<Long[]>> entry : billInfo.entrySet()) {
                listMap.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).addAll(entry.getValue());
            }
        }
        // Datas is always set here, so callers get an empty map instead of null when no chunk
        // matched.
        billToVchRelationDto.setDatas(listMap);
        return billToVchRelationDto;
    }

    @Override
    public BillToVchRelationDto getBillToVchReDtoByBillTypeAndIds(String billType, Collection<Long> billIds) {
        if (null == billIds || billIds.isEmpty()) {
            return new BillToVchRelationDto();
        }
        // 单据关联关系
        BillToVchRelationDto billToVchRelationDto = new BillToVchRelationDto();
        // 单据类型 --> 单据ID--凭证ID
        Map<String, List<Long[]>> listMap = new HashMap<>(billIds.size());
        // 分批获取数据
        List<Collection<Long>> splitSet = DapBuildVoucherCommonUtil.splitCollection(billIds, 1000);
        // Same chunk-and-append merge as the voucher-id variant, but the chunks hold bill ids of
        // the given bill type.
        for (Collection<Long> idSet : splitSet) {
            // 一对多的关系  BillId (1)-- VoucherId(*)
            Map<String, List<Long[]>> billInfo = FahAiTrackerDao.getBillToVchReDtoByBillTypeAndIds(billType, idSet);
            if (billInfo.isEmpty()) {
                continue;
            }
            for (Map.Entry<String, List<Long[]>> entry : billInfo.entrySet()) {
                listMap.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).addAll(entry.getValue());
            }
        }
        billToVchRelationDto.setDatas(listMap);
        return billToVchRelationDto;
    }

    @Override
    public Map<String, Object> getVoucherInfofromBillCrossTenant(String billName, Set<Long> ids) {
        logger.info("DapQueryDataService getVoucherInfofromBillCrossTenant param billType:{}, ids:{}", billName, ids);
        Map<String, Object> result = new HashMap<>(3);
        // Null or empty input returns an empty but mutable map that lacks the tenantId and
        // accountId keys.
        if (null == billName || null == ids || ids.isEmpty()) {
            return result;
        }
        // billId--voucherIds
        Map<Long, Set<Long>> data = new HashMap<>(16);
        // 分批获取数据
        List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(ids, 1000);
        for (Set<Long> idSet : splitSet) {
            String join = StringUtils.join(idSet.toArray(), ",");
            getVchids(billName, join, data);
        }

        // By default the voucher ids are reported as belonging to the current tenant and account.
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();

        // Master-tenant reporting and voucher remapping only happen when this optimize switch is
        // on.
        if (FahOptimizeControlPanel.traceVoucherCrossTenant()) {
            DynamicObject tenant = TenantUtil.getMasterTenant();
            if (null != tenant) {
                tenantId = tenant.getString("tenantid");
                accountId = tenant.getString("accountid");
                // The tenant ids are switched to the master's whenever a master exists, but
                // remapping runs only when there is data and the current account differs from the
                // master's account.
                if (!data.isEmpty() && !RequestContext.get().getAccountId().equals(accountId)) {
                    // 通过id映射关系找到主租户上对应的凭证id
                    Set<Long> voucherIds = data.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
                    Map<Long, Long> vchMap = TenantUtil.getRelationVoucherIds(voucherIds);

                    // Vouchers with no entry in vchMap are dropped, so a bill whose vouchers all
                    // lack a mapping disappears. Example: data {1:[10,11]} with vchMap {10:100}
                    // gives {1:[100]}; an empty vchMap leaves data empty.
                    Map<Long, Set<Long>> newData = new HashMap<>(data.size());
                    if (!vchMap.isEmpty()) {
                        // 重新为对应的凭证ID赋值
                        for (Map.Entry<Long, Set<Long>> entry : data.entrySet()) {
                            for (Long srcVchId : entry.getValue()) {
                                Long targetVchId = vchMap.get(srcVchId);
                                if (null == targetVchId) {
                                    continue;
                                }
                                newData.computeIfAbsent(entry.getKey(), v -> new HashSet<>()).add(targetVchId);
                            }
                        }
                    }
                    data = newData;
                }
            }
        }
        result.put("data", data);
        result.put("tenantId", tenantId);
        result.put("accountId", accountId);
        logger.info("DapQueryDataService Param billType:{}, ids:{}, result:{}", billName, ids, result);
        return result;
    }

    @Override
    public Map<String, Object> getSourceBillInfoByVchIdCrossTenant(Long vchId) {
        logger.info("DapQueryDataService getSourceBillInfoByVchIdCrossTenant param vchId:{}", vchId);
        Map<String, Object> result = new HashMap<>(3);
        // The voucher is loaded only to confirm it exists and to read its source tenant; if it is
        // missing, the result map is returned with no keys at all.
        DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher", "org.id,sourcetenant.id", new QFilter("id", "=", vchId).toArray());
        if (null == voucher) {
            logger.info("DapQueryDataService Param vchId:{}, voucher is not found", vchId);
            return result;
        }
        // Keyed by bill type; each value holds "entityName" (the display name) and "ids" (a
        // Set<Long> of source bill ids).
        Map<String, Map<String, Object>> data = new HashMap<>(16);
        // Per-call cache, so each bill type's entity metadata is resolved at most once while rows
        // are read.
        Map<String, String> billTypeAndNameMap = new HashMap<>();

        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();

        SqlBuilder sqlBuilder = new SqlBuilder();
        // The voucher id and the default reverse-status code are bound as parameters, so only
        // non-reversed tracking rows are counted.
        sqlBuilder.append("select fbilltype, fsourcebillid from t_ai_daptracker where fvoucherid = ?", new Object[]{vchId})
                .append("and freverseflag =?", EventReverseStatusEnum.DEFAULT.getCode());

        try (DataSet dataSet = DB.queryDataSet(DapQueryDataServiceImpl.class.getName() + ".getSourceBillInfoByVchId", DBRoute.of("fi"), sqlBuilder)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String billType = row.getString("fbilltype");
                Long sid = row.getLong("fsourcebillid");
                String billName = getBillName(billType, billTypeAndNameMap);
                Map<String, Object> dataMap = data.computeIfAbsent(billType, v -> new HashMap<>());
                dataMap.put("entityName", billName);
                ((Set<Long>) dataMap.computeIfAbsent("ids", v -> new HashSet<>())).add(sid);
            }
        }
        // The other tenant is consulted only when the local tracker has no rows for this voucher;
        // a local voucher with no rows returns empty data under the current tenant.
        if (data.isEmpty()) {
            long sourceTenantId = voucher.getLong("sourcetenant.id");
            boolean localVoucher = TenantUtil.isLocalVoucher(sourceTenantId);
            if (!localVoucher) {
                DynamicObject ctsyTenant = TenantUtil.queryTenantByPKId(sourceTenantId);
                DynamicObject masterTenant = TenantUtil.getMasterTenant();
                if (null == masterTenant) {
                    logger.info("Master tenant is null");
                }
                // If either tenant record is missing, data stays empty and the current tenant's
                // ids are reported.
                if (null != ctsyTenant && null != masterTenant) {
                    // 当前租户是主租户时查询来源租户，否则查询主租户
                    if (RequestContext.get().getTenantId().equals(masterTenant.getString("tenantid"))) {
                        tenantId = ctsyTenant.getString("tenantid");
                        accountId = ctsyTenant.getString("accountid");
                    } else {
                        tenantId = masterTenant.getString("tenantid");
                        accountId = masterTenant.getString("accountid");
                    }
                    // A related id of 0 means no counterpart was found. In that case data stays
                    // empty while tenantId and accountId already name the other tenant.
                    long relationVoucherID = TenantUtil.getRelationVoucherIdByGLService(vchId);
                    if (relationVoucherID != 0) {
                        Map<String, Object> param = new HashMap<>(4);
                        param.put("voucherid", relationVoucherID);

                        logger.info("DapQueryDataService pageQueryBill voucherid:{}, tenantId:{}, accountId:{}", relationVoucherID, tenantId, accountId);

                        // Starts at page 1 with 2000 rows per page; pageQueryBill fills data in
                        // place and follows pages itself.
                        this.pageQueryBill(param, 2000, 1, tenantId, accountId, data);
                    }
                }
            }
        }
        result.put("data", data);
        result.put("tenantId", tenantId);
        result.put("accountId", accountId);
        logger.info("DapQueryDataService Param vchId:{}, result:{}", vchId, result);
        return result;
    }

    /**
     * Recursive paging: each call fetches one page, writes pageSize and pageNo into the shared
     * param map, merges the rows into data, and calls itself for the next page until lastPage is
     * true.
     */
    private void pageQueryBill(Map<String, Object> param, int pageSize, int pageNo, String tenantId, String accountId,
                               Map<String, Map<String, Object>> data) {
        param.put("pageSize", pageSize);
        param.put("pageNo", pageNo);
        String apiResult = CtsyApiDispatchServiceHelper.get(tenantId, accountId, DapQueryDataServiceImpl.QUERY_BILL_URL, param);
        logger.info("DapQueryDataService pageQueryBill result:{}", apiResult);
        Map<String, Object> resultMap = SerializationUtils.fromJsonString(apiResult, Map.class);
        // Only an explicit false status stops processing, so a missing status is treated as
        // success. Rows merged from earlier pages stay in data when a later page fails.
        if (Boolean.FALSE.equals(resultMap.get("status"))) {
            logger.info("根据凭证查询单据失败，失败信息：{}", resultMap.get("message"));
            return;
        }
        Map<String, Object> dataMap = (Map<String, Object>) resultMap.get("data");

        List<Map<String, Object>> rows = (List<Map<String, Object>>) dataMap.get("rows");

        for (Map<String, Object> row : rows) {
            String billType = (String) row.get("billtype_number");
            String billName = (String) row.get("billtype_name");
            // The remote side sends sourcebillid as a string, which is parsed to a Long before it
            // is added to the ids set.
            Long billId = Long.parseLong((String) row.get("sourcebillid"));
            Map<String, Object> dataMap2 = data.computeIfAbsent(billType, v -> new HashMap<>());
            // The entity name comes from the remote billtype_name, and later rows of the same bill
            // type overwrite it.
            dataMap2.put("entityName", billName);
            ((Set<Long>) dataMap2.computeIfAbsent("ids", v -> new HashSet<>())).add(billId);
        }
        boolean lastPage = (boolean) dataMap.get("lastPage");
        // The same param map is reused, so the next call only overwrites pageNo (and repeats
        // pageSize).
        if (!lastPage) {
            this.pageQueryBill(param, pageSize, pageNo + 1, tenantId, accountId, data);
        }
    }

    @Override
    public Map<String, Object> batchGetSourceBillInfoByVchId(Set<Long> vchIds) throws IOException {
        logger.info("DapQueryDataService batchGetSourceBillInfoByVchId param vchIds:{}", vchIds);

        Map<String, Object> result = new HashMap<>(3);

        // Only null is rejected; the ids are not checked for emptiness before the query.
        if (null == vchIds) {
            return result;
        }
        // queryOne returns a single voucher from the set, and its source tenant decides whether
        // the whole set is handled locally or remotely.
        DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher", "org.id,sourcetenant.id", new QFilter("id", "in", vchIds).toArray());
        if (null == voucher) {
            logger.info("DapQueryDataService Param vchIds:{}, voucher is not found", vchIds);
            return result;
        }
        // Keyed by voucher id, then by bill type, giving the set of source bill ids.
        Map<Long, Map<String, Set<Long>>> data = new HashMap<>(16);
        // Both stay null in the remote branch when either tenant record is missing, so the result
        // then carries null tenant and account ids.
        String tenantId = null;
        String accountId = null;
        long sourceTenantId = voucher.getLong("sourcetenant.id");
        boolean localVoucher = TenantUtil.isLocalVoucher(sourceTenantId);
        if (localVoucher) {
            // appendIn binds every voucher id, and the reverse flag is bound as the default code,
            // as in the single-voucher query.
            SqlBuilder sqlBuilder = new SqlBuilder().appendIn("select fbilltype, fsourcebillid, fvoucherid from t_ai_daptracker where fvoucherid", vchIds.toArray())
                    .append("and freverseflag =?", EventReverseStatusEnum.DEFAULT.getCode());

            try (DataSet dataSet = DB.queryDataSet(DapQueryDataServiceImpl.class.getName() + ".batchGetSourceBillInfoByVchId", DBRoute.of("fi"), sqlBuilder)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    data.computeIfAbsent(row.getLong("fvoucherid"), v -> new HashMap<>())
                            .computeIfAbsent(row.getString("fbilltype"), v -> new HashSet<>()).add(row.getLong("fsourcebillid"));
                }
            }
            tenantId = RequestContext.get().getTenantId();
            accountId = RequestContext.get().getAccountId();
        } else {
            DynamicObject ctsyTenant = TenantUtil.queryTenantByPKId(sourceTenantId);
            DynamicObject masterTenant = TenantUtil.getMasterTenant();
            if (null == masterTenant) {
                logger.info("Master tenant is null");
            }
            if (null != ctsyTenant && null != masterTenant) {
                // 当前租户是主租户时查询来源租户，否则查询主租户
                if (RequestContext.get().getTenantId().equals(masterTenant.getString("tenantid"))) {
                    tenantId = ctsyTenant.getString("tenantid");
                    accountId = ctsyTenant.getString("accountid");
                } else {
                    tenantId = masterTenant.getString("tenantid");
                    accountId = masterTenant.getString("accountid");
                }
                // Maps each local voucher id to its related voucher id. Only the related ids are
                // sent, so the returned data is keyed by the other tenant's voucher ids, not by
                // the ids passed in.
                Map<Long, Long> relationVoucherIds = TenantUtil.getRelationVoucherIds(vchIds);
                if (!relationVoucherIds.isEmpty()) {
                    Set<Long> voucherIds = new HashSet<>(relationVoucherIds.values());
                    Map<String, Object> map = new HashMap<>(1);
                    map.put("voucherIds", voucherIds);
                    logger.info("DapQueryDataService queryBillByVchIds voucherIds:{}, tenantId:{}, accountId:{}", voucherIds, tenantId, accountId);
                    String apiResult = CtsyApiDispatchServiceHelper.post(tenantId, accountId, DapQueryDataServiceImpl.QUERY_BILL_BY_VCHIDS, JSONUtils.toString(map));
                    logger.info("DapQueryDataService param voucherIds:{}, ApiResult:{}", voucherIds, apiResult);
                    Map<String, Object> resultMap = JSONUtils.cast(apiResult, Map.class);
                    if (Boolean.FALSE.equals(resultMap.get("status"))) {
                        logger.info("queryBillByVchIds api no return data:{}", resultMap.get("message"));
                    } else {
                        // The response's "data" field is itself a JSON string that is parsed
                        // again; it replaces data entirely, and an empty string leaves data empty.
                        String dataStr = (String) resultMap.get("data");
                        if (StringUtils.isNotEmpty(dataStr)) {
                            data = JSONUtils.cast(dataStr, Map.class);
                        }
                    }
                }
            }
        }
        result.put("data", data);
        result.put("tenantId", tenantId);
        result.put("accountId", accountId);
        logger.info("DapQueryDataService Param vchIds:{}, result:{}", vchIds, result);
        return result;
    }

    /**
     * Adds the vouchers of each matching non-reversed tracking row (freverseflag '0') into the
     * caller's map, so repeated calls accumulate across chunks. joinids is inlined into the SQL,
     * while billType is bound as a parameter.
     */
    private static void getVchids(String billType, String joinids, Map<Long, Set<Long>> result) {
        String sql = "select fvoucherid,fsourcebillid from t_ai_daptracker where fsourcebillid in (" + joinids
                + ") and fbilltype = ? and freverseflag='0'";
        try (DataSet queryDataSet = DB.queryDataSet(DapQueryDataServiceImpl.class.getName(), DBRoute.of("fi"), sql, new Object[]{billType})) {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                result.computeIfAbsent(row.getLong("fsourcebillid"), v -> new HashSet<>()).add(row.getLong("fvoucherid"));
            }
        }
    }

    /**
     * Resolves a bill type's display name in the current locale and caches it in the caller's map.
     * An unknown entity yields the empty string, which is also cached, so the lookup is not
     * repeated.
     */
    private static String getBillName(String billType, Map<String, String> billTypeAndNameMap) {
        String result = "";
        if (billTypeAndNameMap.containsKey(billType)) {
            result = billTypeAndNameMap.get(billType);
        } else {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
            if (dataEntityType != null) {
                result = dataEntityType.getDisplayName().getLocaleValue();
            }
            billTypeAndNameMap.put(billType, result);
        }
        return result;
    }
}
