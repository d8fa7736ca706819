/*
 * Runs single-row aggregate queries for the statistics board: the voucher count and debit local
 * amount from the gl route and from the fah interface table on the ai route, and whether any
 * request task rows exist.
 */
package kd.fi.v2.fah.dao.query.voucher;

import java.math.BigDecimal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bd.model.common.PairTuple;

/**
 * 总账凭证统计看板数据查询
 */
public class SyncGLVchStatisticBoardDaoImpl {

    private static final String SQL_GL_VOUCHER = "select count(1) cnt, sum(fdebitlocamount) amount from t_gl_voucher";

    /** 财务中台凭证：不含已删除（状态 9）的凭证 */
    private static final String SQL_FAH_VOUCHER = "select count(1) cnt, sum(fdebitlocamount) amount from t_fah_voucher_if where fstatus <> '9'";

    private static final String SQL_REQUEST_TASK = "select count(1) cnt from t_fah_request_task";

    /**
     * @return 总账凭证数，借方本位币合计
     */
    public static PairTuple<Integer, BigDecimal> getVoucherCount() {
        return queryCountAndAmount(DBRoute.of("gl"), SQL_GL_VOUCHER);
    }

    /**
     * @return 财务中台凭证数，借方本位币合计
     */
    public static PairTuple<Integer, BigDecimal> getFahVoucherCount() {
        return queryCountAndAmount(DBRoute.of("ai"), SQL_FAH_VOUCHER);
    }

    public static Boolean existRequestTask() {
        // Returns true only when the count row exists and its count is above zero.
        return DB.query(DBRoute.of("ai"), SQL_REQUEST_TASK, rs -> rs.next() && rs.getInt(1) > 0);
    }

    private static PairTuple<Integer, BigDecimal> queryCountAndAmount(DBRoute route, String sql) {
        return DB.query(route, sql, rs -> {
            // An aggregate without GROUP BY returns exactly one row, so one next() is enough; SUM
            // over no rows gives null, which becomes zero.
            rs.next();
            BigDecimal amount = rs.getBigDecimal(2);
            return new PairTuple<>(rs.getInt(1), amount == null ? BigDecimal.ZERO : amount);
        });
    }
}
