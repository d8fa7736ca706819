/*
 * Finds the vouchers linked to bills, either to show their voucher numbers in a list column or to
 * open them from a bill. getVoucherIds chooses the source of the links. It reads a voucher id
 * field straight from the bill when one is named. Otherwise it queries the tracker tables by bill
 * id, or, when a nested-bill setting names a child entity, it queries the tracker rows of the
 * child bills and merges them back onto their parent ids. getVoucherNumber reads billno from
 * gl_voucher for those ids, and getFormShowParameter passes the ids to the gl_voucher form; no
 * state is kept between calls.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.list.column.VoucherNoColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 列表凭证号字段：单据的凭证号、联查凭证、嵌套单据配置
 */
public class VoucherNoUtil {

    /**
     * 嵌套单据配置：凭证跟踪在下级单据 srcEntity 上，下级单据的 parentField 指向本单据
     */
    public static class VchNoSourceConfig {
        /**
         * Both fields are read directly by getVoucherIds and getParentIds; there are no getters.
         */
        private final String srcEntity;
        private final String parentField;

        public VchNoSourceConfig(String srcEntity, String parentField) {
            this.srcEntity = srcEntity;
            this.parentField = parentField;
        }
    }

    /**
     * 系统参数 voucherno.nestedbill.&lt;单据&gt; = &lt;下级单据&gt;,&lt;指向本单据的字段&gt;；未配置时返回 null
     */
    public static VchNoSourceConfig getNestedBillConfig(String entityId) {
        // The key is the fixed prefix followed by the entity id, so each bill entity has its own
        // setting.
        String value = SysParamConfig.get("voucherno.nestedbill." + entityId);
        // A value with no comma cannot name both parts and is treated as unset; for "child_bill,
        // parent_id" the parts are trimmed to child_bill and parent_id, and any further
        // comma-separated parts are ignored.
        if (StringUtils.isBlank(value) || value.indexOf(',') < 0) {
            return null;
        }
        String[] parts = value.split(",");
        return new VchNoSourceConfig(parts[0].trim(), parts[1].trim());
    }

    /**
     * 下级单据ID还原为上级单据ID
     */
    public static Collection<Long> getOriIds(Set<Long> ids, VchNoSourceConfig config) {
        // Duplicate parents collapse: children 11 and 12 under parent 1 give just 1, and child ids
        // not found in the child entity contribute nothing.
        return new HashSet<>(getParentIds(ids, config).values());
    }

    /**
     * 单据ID --> 凭证号（多个凭证号以逗号分隔）；没有凭证的单据不返回
     */
    public static Map<Object, String> getVoucherNumber(List<Object> pks, String entityId, VoucherNoColumnDesc desc) {
        // Both maps are sized to pks so they need not rehash for one page of rows.
        Map<Object, String> result = new HashMap<>(pks.size());
        Map<Long, Object> pkMap = new HashMap<>(pks.size());
        // Keys the original pk objects by their numeric value so results come back under the same
        // objects the caller passed; a pk whose text is not a number throws NumberFormatException.
        for (Object pk : pks) {
            pkMap.put(Long.valueOf(pk.toString()), pk);
        }
        Map<Long, Set<Long>> billVouchers = getVoucherIds(pkMap.keySet(), entityId, desc.getOperationKey(), desc.getVoucherFieldId());
        // The voucher ids of all bills are merged so gl_voucher is queried once for the whole
        // page.
        Set<Long> voucherIds = billVouchers.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        Map<Long, String> voucherNos = new HashMap<>(voucherIds.size());
        // With no linked vouchers the gl_voucher query is skipped and no bill gets an entry.
        if (!voucherIds.isEmpty()) {
            for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "id,billno", new QFilter("id", "in", voucherIds).toArray())) {
                voucherNos.put(voucher.getLong("id"), voucher.getString("billno"));
            }
        }
        for (Map.Entry<Long, Set<Long>> entry : billVouchers.entrySet()) {
            // TreeSet sorts and de-duplicates the numbers, e.g. vouchers numbered B and A give
            // "A,B".
            Set<String> numbers = new TreeSet<>();
            for (Long voucherId : entry.getValue()) {
                // Voucher ids absent from gl_voucher are dropped instead of showing as blanks.
                if (voucherNos.containsKey(voucherId)) {
                    numbers.add(voucherNos.get(voucherId));
                }
            }
            // A bill whose vouchers are all missing from gl_voucher is left out rather than mapped
            // to an empty string.
            if (!numbers.isEmpty()) {
                result.put(pkMap.get(entry.getKey()), String.join(",", numbers));
            }
        }
        return result;
    }

    /**
     * 联查单据的凭证：打开 gl_voucher，参数 pkIds 为凭证ID；单据没有凭证时返回 null
     */
    public static FormShowParameter getFormShowParameter(Object billId, String entityId, String operationKey, String voucherFieldId) {
        Long id = Long.valueOf(billId.toString());
        Set<Long> bills = new HashSet<>(1);
        bills.add(id);
        // Reuses the batch lookup with a one-element set; a bill without links gives null here.
        Set<Long> voucherIds = getVoucherIds(bills, entityId, operationKey, voucherFieldId).get(id);
        if (voucherIds == null || voucherIds.isEmpty()) {
            return null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gl_voucher");
        // Ids are sorted ascending before being handed to the form, so the order is the same on
        // every call.
        parameter.setCustomParam("pkIds", new ArrayList<>(new TreeSet<>(voucherIds)));
        return parameter;
    }

    /**
     * 单据ID --> 凭证ID：更新模式取单据的凭证ID字段，嵌套单据取下级单据的跟踪记录，否则取跟踪记录
     */
    private static Map<Long, Set<Long>> getVoucherIds(Set<Long> billIds, String entityId, String operationKey, String voucherFieldId) {
        Map<Long, Set<Long>> result = new HashMap<>(billIds.size());
        // Update mode: when a voucher field is named, each bill yields at most one voucher id, and
        // the operation key and nested-bill setting are not used.
        if (StringUtils.isNotBlank(voucherFieldId)) {
            for (DynamicObject bill : QueryServiceHelper.query(entityId, "id," + voucherFieldId, new QFilter("id", "in", billIds).toArray())) {
                long voucherId = bill.getLong(voucherFieldId);
                // Zero means the field is empty; such bills get no entry.
                if (voucherId != 0L) {
                    result.computeIfAbsent(bill.getLong("id"), k -> new HashSet<>()).add(voucherId);
                }
            }
            return result;
        }
        VchNoSourceConfig config = getNestedBillConfig(entityId);
        if (config == null) {
            // Without a nested setting the tracker is read for the bills themselves, filtered by
            // entity and operation.
            return queryTracker(billIds, entityId, operationKey);
        }
        // Loads every child bill whose parent field points at one of the requested bills.
        List<DynamicObject> subBills = QueryServiceHelper.query(config.srcEntity, "id," + config.parentField,
                new QFilter(config.parentField, "in", billIds).toArray());
        Map<Long, Long> parentIds = new HashMap<>(subBills.size());
        for (DynamicObject subBill : subBills) {
            parentIds.put(subBill.getLong("id"), subBill.getLong(config.parentField));
        }
        // The entity filter is dropped here and the operation key still applies. Children 11 and
        // 12 of bill 1, with vouchers 100 and 101, give 1 mapped to {100, 101}.
        for (Map.Entry<Long, Set<Long>> entry : queryTracker(parentIds.keySet(), null, operationKey).entrySet()) {
            result.computeIfAbsent(parentIds.get(entry.getKey()), k -> new HashSet<>()).addAll(entry.getValue());
        }
        return result;
    }

    private static Map<Long, Long> getParentIds(Set<Long> ids, VchNoSourceConfig config) {
        Map<Long, Long> parentIds = new HashMap<>();
        // Returns an empty map without querying when no ids are given.
        if (ids == null || ids.isEmpty()) {
            return parentIds;
        }
        // Filters on the child id, unlike getVoucherIds, which filters on the parent field.
        for (DynamicObject subBill : QueryServiceHelper.query(config.srcEntity, "id," + config.parentField,
                new QFilter("id", "in", ids).toArray())) {
            parentIds.put(subBill.getLong("id"), subBill.getLong(config.parentField));
        }
        return parentIds;
    }

    /**
     * 跟踪表（t_ai_daptracker 与已生成凭证的 t_fah_evt_tracker）中 单据ID --> 凭证ID
     */
    private static Map<Long, Set<Long>> queryTracker(Set<Long> billIds, String entityId, String operationKey) {
        Map<Long, Set<Long>> result = new HashMap<>(billIds.size());
        // An empty id set returns before any SQL is built.
        if (billIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fsourcebillid, fvoucherid from t_ai_daptracker where");
        sql.appendIn("fsourcebillid", billIds.toArray());
        // A blank entity id leaves the bill type unfiltered in both branches.
        if (StringUtils.isNotBlank(entityId)) {
            sql.append(" and fbilltype = ?", entityId);
        }
        // The operation filter is added only to the t_ai_daptracker branch; the second branch is
        // not filtered by operation.
        if (StringUtils.isNotBlank(operationKey)) {
            sql.append(" and foper = ?", operationKey);
        }
        // union all keeps duplicate pairs, and the per-bill HashSet then collapses them.
        sql.append(" union all select fsrc_billid, fgl_header_id from t_fah_evt_tracker where");
        sql.appendIn("fsrc_billid", billIds.toArray());
        if (StringUtils.isNotBlank(entityId)) {
            sql.append(" and fsrc_billtype = ?", entityId);
        }
        sql.append(" and fstatus = ?", "4");
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = DB.queryDataSet(VoucherNoUtil.class.getName(), DBRoute.of("ai"), sql)) {
            for (Row row : dataSet) {
                // The union takes its column names from the first select, so rows from either
                // table are read as fsourcebillid and fvoucherid.
                result.computeIfAbsent(row.getLong("fsourcebillid"), k -> new HashSet<>()).add(row.getLong("fvoucherid"));
            }
        }
        return result;
    }
}
