/*
 * Reads bill-voucher links from two tracker tables in one union query and regroups them.
 * queryLinks filters either by bill id or by voucher id and keeps only rows whose reverse flag is
 * the DEFAULT code. It returns each link as {bill type, bill id, voucher id}, and the public
 * methods regroup those triples by bill or by bill type. A null or empty id collection gives empty
 * results without a query.
 */
package kd.fi.v2.fah.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.fi.v2.fah.constant.enums.event.EventReverseStatusEnum;

/**
 * 单据与凭证的跟踪关系查询：凭证生成跟踪表 t_ai_daptracker 与事件跟踪表 t_fah_evt_tracker（已生成凭证）
 */
public class FahAiTrackerDao {

    /**
     * Each constant names both a filter column passed to queryLinks and a result column read back
     * from the union.
     */
    private static final String BILL_ID = "fsourcebillid";
    private static final String VOUCHER_ID = "fvoucherid";

    /**
     * 单据ID --> 凭证ID
     */
    public static Map<Long, Set<Long>> getBillIdAndVoucherIdsByTracker(String billType, Collection<Long> billIds) {
        Map<Long, Set<Long>> result = new HashMap<>(billIds.size());
        for (Object[] link : queryLinks(billType, BILL_ID, billIds)) {
            // link[1] is the bill id and link[2] the voucher id; repeated pairs collapse in the
            // set.
            result.computeIfAbsent((Long) link[1], k -> new HashSet<>()).add((Long) link[2]);
        }
        return result;
    }

    /**
     * 已有凭证关系的单据ID
     */
    public static Set<Long> queryFahTrackerBillIds(String billType, Set<Long> billIds) {
        // Returns the key set of a newly built map, so bills with no non-reversed link are absent,
        // and removing keys from it affects no table.
        return getBillIdAndVoucherIdsByTracker(billType, billIds).keySet();
    }

    /**
     * 单据类型 --> 单据ID
     */
    public static Map<String, Set<Long>> getBillTypeAndIdsByVoucherId(Long vchId) {
        List<Long> ids = new ArrayList<>(1);
        ids.add(vchId);
        return getBillTypeAndIdsByVoucherIdSet(ids);
    }

    public static Map<String, Set<Long>> getBillTypeAndIdsByVoucherIdSet(Collection<Long> vchIds) {
        Map<String, Set<Long>> result = new HashMap<>(8);
        // A null bill type lifts the type filter, so every bill linked to the vouchers is returned
        // under its own type.
        for (Object[] link : queryLinks(null, VOUCHER_ID, vchIds)) {
            result.computeIfAbsent((String) link[0], k -> new HashSet<>()).add((Long) link[1]);
        }
        return result;
    }

    /**
     * 单据类型 --> [单据ID, 凭证ID]；billType 为空时不限单据类型
     */
    public static Map<String, List<Long[]>> getBillToVchRelationDtoByVchIDSet(String billType, Collection<Long> vchIds) {
        // Only null lifts the type filter; an empty string is compared as a value.
        return toRelation(queryLinks(billType, VOUCHER_ID, vchIds));
    }

    public static Map<String, List<Long[]>> getBillToVchReDtoByBillTypeAndIds(String billType, Collection<Long> billIds) {
        return toRelation(queryLinks(billType, BILL_ID, billIds));
    }

    private static Map<String, List<Long[]>> toRelation(List<Object[]> links) {
        Map<String, List<Long[]>> result = new HashMap<>(8);
        for (Object[] link : links) {
            // Each link becomes [bill id, voucher id] grouped by bill type, e.g. {"typeA", 5, 900}
            // adds [5, 900] under "typeA".
            result.computeIfAbsent((String) link[0], k -> new ArrayList<>()).add(new Long[]{(Long) link[1], (Long) link[2]});
        }
        return result;
    }

    /**
     * 查询未红冲的跟踪关系，每行为 {单据类型, 单据ID, 凭证ID}
     *
     * @param idColumn 按单据ID（fsourcebillid）或凭证ID（fvoucherid）过滤
     */
    private static List<Object[]> queryLinks(String billType, String idColumn, Collection<Long> ids) {
        List<Object[]> links = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return links;
        }
        // Both branches require this flag, so reversed links are never returned.
        String reverseFlag = EventReverseStatusEnum.DEFAULT.getCode();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fbilltype, fsourcebillid, fvoucherid from t_ai_daptracker where freverseflag = ?", reverseFlag);
        if (billType != null) {
            sql.append(" and fbilltype = ?", billType);
        }
        // idColumn is inserted as SQL text; the callers in this class pass only BILL_ID or
        // VOUCHER_ID.
        sql.appendIn("and " + idColumn, ids.toArray());
        // 事件跟踪表中已生成凭证（fstatus = '4'）的记录
        sql.append(" union select fsrc_billtype, fsrc_billid, fgl_header_id from t_fah_evt_tracker where fstatus = ? and freverseflag = ?", "4", reverseFlag);
        if (billType != null) {
            sql.append(" and fsrc_billtype = ?", billType);
        }
        // Filters the second branch on the matching column: a bill-id filter uses fsrc_billid and
        // a voucher-id filter uses fgl_header_id. Because the branches are joined with union, a
        // pair found in both tables is returned once.
        sql.appendIn("and " + (BILL_ID.equals(idColumn) ? "fsrc_billid" : "fgl_header_id"), ids.toArray());
        try (DataSet dataSet = DB.queryDataSet(FahAiTrackerDao.class.getName(), DBRoute.of("fi"), sql)) {
            for (Row row : dataSet) {
                // The union takes its column names from the first select, so event tracker rows
                // are read as fbilltype, fsourcebillid and fvoucherid.
                links.add(new Object[]{row.getString("fbilltype"), row.getLong("fsourcebillid"), row.getLong("fvoucherid")});
            }
        }
        return links;
    }
}
