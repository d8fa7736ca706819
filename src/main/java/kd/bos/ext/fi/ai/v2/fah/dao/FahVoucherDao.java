/*
 * Static queries and inserts against the "ai" route and bill entities: which bills have tracker
 * rows, bill numbers by id, and failed-bill records. The two query methods fill collections the
 * caller supplies instead of returning new ones, so repeated calls accumulate results.
 */
package kd.bos.ext.fi.ai.v2.fah.dao;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计事件库的凭证数据访问
 */
public class FahVoucherDao {

    private static final DBRoute dbRoute = DBRoute.of("ai");
    private static final String sql_insert_fail_bills = "insert into t_fah_task_fail_bills"
            + "(fid,frequestid,fbilltype,fbillid,fmessage,ferrorcategory,fbillno) values(?,?,?,?,?,?,?)";

    /**
     * 查询已通过会计事件库生成凭证（追踪表中有未删除记录）的单据，追加到 hasVoucherBillIds
     */
    public static void queryHasVoucherBillId(String billType, List<Long> billIds, List<Long> hasVoucherBillIds) {
        // Returns before building SQL so that no empty IN list is sent.
        if (billIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        // Rows with fstatus "9" are excluded; distinct avoids duplicates within one call, though
        // the target list may already hold the id.
        sql.append("select distinct fsrc_billid from t_fah_evt_tracker where fsrc_billtype = ?", billType)
                .append(" and fstatus <> ?", "9")
                .append(" and ").appendIn("fsrc_billid", billIds.toArray());
        try (DataSet ds = DB.queryDataSet(FahVoucherDao.class.getName(), dbRoute, sql)) {
            for (Row row : ds) {
                hasVoucherBillIds.add(row.getLong("fsrc_billid"));
            }
        }
    }

    /**
     * 查询单据编号
     */
    public static void queryBillNumber(String billType, List<Long> billIds, Map<Long, String> billIdAndNumberMap) {
        if (billIds.isEmpty()) {
            return;
        }
        // billType doubles as the entity queried, which must have a billno field; a later row for
        // the same id overwrites the map entry.
        try (DataSet ds = QueryServiceHelper.queryDataSet(FahVoucherDao.class.getName(), billType, "id,billno",
                new QFilter("id", "in", billIds).toArray(), null)) {
            for (Row row : ds) {
                billIdAndNumberMap.put(row.getLong("id"), row.getString("billno"));
            }
        }
    }

    /**
     * 记录处理失败的单据：id, 请求id, 单据类型, 单据id, 错误信息, 错误分类, 单据编号
     */
    public static void insertErrorInfo(List<Object[]> params) {
        if (params.isEmpty()) {
            return;
        }
        // Each array must have exactly seven elements matching the placeholders.
        DB.executeBatch(dbRoute, sql_insert_fail_bills, params);
    }
}
