/*
 * Sub-ledger data access held as a singleton. queryCanDeleteXlaBySrcBill reads the accounting
 * headers of the requested bills of one type and counts, for each header, its tracker rows outside
 * status "9". It then sorts each requested bill into exactly one outcome: no headers, some header
 * already pushed, or deletable with its header and event ids collected. Results go into the
 * caller's sets rather than a return value.
 */
package kd.fi.v2.fah.dao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.fi.v2.fah.constant.FAHCommonConstant;

/**
 * 子分类账（XLA）数据访问
 */
public class FahXLADaoImpl {

    /**
     * Created eagerly; the class has no fields, so the shared instance carries no state.
     */
    private static final FahXLADaoImpl instance = new FahXLADaoImpl();

    public static FahXLADaoImpl getInstance() {
        return instance;
    }

    /**
     * 按来源单据查询可删除的分录：
     * 无有效分录的单据放入 notExistsXlaSrcBillId；有分录已生成凭证（追踪表中有有效记录）的单据放入 pushedVchXlaSrcBillId；
     * 其余单据的分录ID、事件ID和单据ID分别放入三个 notPush 集合。结果在多次调用间累加。
     */
    public void queryCanDeleteXlaBySrcBill(String billType, List<Long> srcBillIds, Set<Long> notPushXlaId, Set<Long> notPushEvtId,
                                           Set<Long> notPushSrcBillId, Set<Long> notExistsXlaSrcBillId, Set<Long> pushedVchXlaSrcBillId) {
        if (srcBillIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        // Headers with status "9" are excluded, and the subquery counts each remaining header's
        // tracker rows whose status is not "9"; a count above zero marks that header as pushed.
        sql.append("select ae.fid, ae.fevent_header_id, ae.fsrc_billid,"
                        + " (select count(1) from t_fah_evt_tracker t where t.fae_header_id = ae.fid and t.fstatus <> ?) fpushcnt", "9")
                .append(" from t_fah_ae_headers ae where ae.fsrc_billtype = ?", billType)
                .append(" and ae.fstatus <> ?", "9")
                .append(" and ").appendIn("ae.fsrc_billid", srcBillIds.toArray());
        Map<Long, Set<Long>> billXlaIds = new HashMap<>(srcBillIds.size());
        Map<Long, Set<Long>> billEvtIds = new HashMap<>(srcBillIds.size());
        Set<Long> pushedBills = new HashSet<>(8);
        try (DataSet ds = DB.queryDataSet(FahXLADaoImpl.class.getName(), FAHCommonConstant.AI, sql)) {
            for (Row row : ds) {
                Long billId = row.getLong("fsrc_billid");
                // A bill's header ids are grouped whether or not the header is pushed.
                billXlaIds.computeIfAbsent(billId, k -> new HashSet<>()).add(row.getLong("fid"));
                Long evtId = row.getLong("fevent_header_id");
                // Null or zero event ids are skipped, so a bill can have header ids but no event
                // ids.
                if (evtId != null && evtId != 0L) {
                    billEvtIds.computeIfAbsent(billId, k -> new HashSet<>()).add(evtId);
                }
                // One pushed header is enough to mark its bill as pushed.
                if (row.getLong("fpushcnt") > 0) {
                    pushedBills.add(billId);
                }
            }
        }
        // Each requested bill is checked in this order: no header first, then pushed, then
        // deletable. Bill 1 with headers A (count 0) and B (count 2) is pushed, so neither A nor B
        // is collected.
        for (Long billId : srcBillIds) {
            if (!billXlaIds.containsKey(billId)) {
                notExistsXlaSrcBillId.add(billId);
            } else if (pushedBills.contains(billId)) {
                pushedVchXlaSrcBillId.add(billId);
            } else {
                notPushXlaId.addAll(billXlaIds.get(billId));
                // A bill without event ids adds nothing to notPushEvtId.
                notPushEvtId.addAll(billEvtIds.getOrDefault(billId, new HashSet<>()));
                notPushSrcBillId.add(billId);
            }
        }
    }
}
