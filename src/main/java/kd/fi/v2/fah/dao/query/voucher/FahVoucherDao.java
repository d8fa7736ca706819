/*
 * Reads the event tracker table and the voucher tracker table on the fi route to relate bills,
 * vouchers and events. getVoucherInfo fills caller-owned collections in three steps: it splits the
 * requested bills into those with a live voucher link and those with a reversed record, sorts the
 * reversed bills by whether they still have a voucher, then loads every bill of the same type on
 * the vouchers found. queryEventDataByJoin goes the other way, from voucher ids to event, entry
 * header, interface and tracker ids.
 */
package kd.fi.v2.fah.dao.query.voucher;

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
 * 凭证与单据、事件的关联查询（事件追踪表 t_fah_evt_tracker 与凭证追踪表 t_ai_daptracker）
 */
public class FahVoucherDao {

    private static final DBRoute dbRoute = DBRoute.of("fi");

    /**
     * 查询单据的凭证信息：
     * vchIdAndBillIds 凭证ID -> 该凭证上的全部同类型单据（含未选中的）；
     * notPushVoucher 尚未推送到总账的凭证（事件追踪状态不是“已生成凭证”4）；
     * 有已冲销记录的单据：仍有未冲销凭证的放入 reversedBillIdSet，否则放入 hasReverseBills。
     */
    public static void getVoucherInfo(String billType, List<Long> billIds, Map<Long, Set<Long>> vchIdAndBillIds,
                                      List<Long> hasReverseBills, List<Long> notPushVoucher, Set<Long> reversedBillIdSet) {
        // The output collections are only appended to, never cleared, so entries from earlier
        // calls stay in them.
        if (billIds.isEmpty()) {
            return;
        }
        Set<Long> voucherIds = new HashSet<>(billIds.size());
        Set<Long> billsWithVoucher = new HashSet<>(billIds.size());
        Set<Long> billsReversed = new HashSet<>(8);
        SqlBuilder evtSql = new SqlBuilder();
        evtSql.append("select fsrc_billid, fgl_header_id, fstatus, freverseflag from t_fah_evt_tracker where fsrc_billtype = ?", billType)
                .append(" and fstatus <> ?", "9")
                .append(" and ").appendIn("fsrc_billid", billIds.toArray());
        try (DataSet ds = DB.queryDataSet(FahVoucherDao.class.getName(), dbRoute, evtSql)) {
            for (Row row : ds) {
                Long vchId = row.getLong("fgl_header_id");
                // Any reverse flag other than the default code marks the bill as reversed, and the
                // row contributes no voucher.
                if (!EventReverseStatusEnum.DEFAULT.getCode().equals(row.getString("freverseflag"))) {
                    billsReversed.add(row.getLong("fsrc_billid"));
                    continue;
                }
                billsWithVoucher.add(row.getLong("fsrc_billid"));
                voucherIds.add(vchId);
                // Rows with status "4" are skipped here; other rows add their voucher to
                // notPushVoucher once, so the list gets no duplicates from this method.
                if (!"4".equals(row.getString("fstatus")) && !notPushVoucher.contains(vchId)) {
                    notPushVoucher.add(vchId);
                }
            }
        }
        SqlBuilder dapSql = new SqlBuilder();
        dapSql.append("select fsourcebillid, fvoucherid, freverseflag from t_ai_daptracker where fbilltype = ?", billType)
                .append(" and ").appendIn("fsourcebillid", billIds.toArray());
        try (DataSet ds = DB.queryDataSet(FahVoucherDao.class.getName(), dbRoute, dapSql)) {
            for (Row row : ds) {
                // In this table only flag "1" counts as reversed; every other value is treated as
                // a live voucher link.
                if ("1".equals(row.getString("freverseflag"))) {
                    billsReversed.add(row.getLong("fsourcebillid"));
                    continue;
                }
                billsWithVoucher.add(row.getLong("fsourcebillid"));
                voucherIds.add(row.getLong("fvoucherid"));
            }
        }
        // Example: bill 101 has a reversed event row and an unreversed voucher tracker row, so it
        // goes into reversedBillIdSet; bill 102 has only reversed rows, so it goes into
        // hasReverseBills.
        for (Long billId : billsReversed) {
            if (billsWithVoucher.contains(billId)) {
                reversedBillIdSet.add(billId);
            } else if (!hasReverseBills.contains(billId)) {
                hasReverseBills.add(billId);
            }
        }
        // With no live voucher there is nothing to expand, and this also keeps the IN lists below
        // from being empty.
        if (voucherIds.isEmpty()) {
            return;
        }
        // 凭证上的全部单据
        SqlBuilder allBillSql = new SqlBuilder();
        // Uses the same filters as the first two queries but keys them by voucher id, so bills
        // outside the request are included too; UNION removes pairs found in both tables.
        allBillSql.append("select fgl_header_id fvoucherid, fsrc_billid fbillid from t_fah_evt_tracker where fsrc_billtype = ?", billType)
                .append(" and fstatus <> ? and freverseflag = ?", "9", EventReverseStatusEnum.DEFAULT.getCode())
                .append(" and ").appendIn("fgl_header_id", voucherIds.toArray())
                .append(" union select fvoucherid, fsourcebillid fbillid from t_ai_daptracker where fbilltype = ?", billType)
                .append(" and freverseflag <> ?", "1")
                .append(" and ").appendIn("fvoucherid", voucherIds.toArray());
        try (DataSet ds = DB.queryDataSet(FahVoucherDao.class.getName(), dbRoute, allBillSql)) {
            for (Row row : ds) {
                vchIdAndBillIds.computeIfAbsent(row.getLong("fvoucherid"), k -> new HashSet<>()).add(row.getLong("fbillid"));
            }
        }
    }

    /**
     * 由凭证（总账头）ID 关联出事件头、分录头、接口表和事件追踪记录的ID
     */
    public static void queryEventDataByJoin(List<Long> voucherIds, List<Long> eventId, List<Long> xlaId,
                                            List<Long> interfaceTableId, List<Long> trackerId) {
        // Rows are not filtered by bill type here; status "9" rows are excluded, as in
        // getVoucherInfo.
        if (voucherIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select t.fid, t.fevent_header_id, t.fae_header_id, t.fvoucher_if_id from t_fah_evt_tracker t where t.fstatus <> ?", "9")
                .append(" and ").appendIn("t.fgl_header_id", voucherIds.toArray());
        try (DataSet ds = DB.queryDataSet(FahVoucherDao.class.getName(), dbRoute, sql)) {
            for (Row row : ds) {
                addId(trackerId, row.getLong("fid"));
                addId(eventId, row.getLong("fevent_header_id"));
                addId(xlaId, row.getLong("fae_header_id"));
                addId(interfaceTableId, row.getLong("fvoucher_if_id"));
            }
        }
    }

    /**
     * Null and zero ids mean there is no link and are skipped; the contains check keeps each list
     * free of duplicates, in first-seen order.
     */
    private static void addId(List<Long> ids, Long id) {
        if (id != null && id != 0L && !ids.contains(id)) {
            ids.add(id);
        }
    }
}
