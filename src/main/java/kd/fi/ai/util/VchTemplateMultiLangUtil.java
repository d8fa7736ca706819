/*
 * Fills in the owning bill of business voucher entries from their header's source bill, for
 * business vouchers tied to the given ledger vouchers, in one update on the ai route.
 */
package kd.fi.ai.util;

import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * 业务凭证分录数据更新
 */
public class VchTemplateMultiLangUtil {

    /**
     * 总账凭证对应的业务凭证中，未记录所属单据的分录（fbelongsbillid = 0）补记为业务凭证的源单
     */
    public static void updateReverseDataByVoucherIds(Set<Long> glVoucherIds) {
        SqlBuilder sql = new SqlBuilder();
        // Correlated subqueries read the header row through fid. Only entries with fbelongsbillid
        // 0 are touched, so running it again changes nothing further.
        sql.append("update t_ai_bizvoucherentry set fbelongsbill = (select h.fsourcebill from t_ai_bizvoucher h where h.fid = t_ai_bizvoucherentry.fid), "
                + "fbelongsbillid = (select h.fsourcebillid from t_ai_bizvoucher h where h.fid = t_ai_bizvoucherentry.fid) "
                + "where fbelongsbillid = 0 and fid in (select fid from t_ai_bizvoucher where ", new Object[0])
                .appendIn("fglvoucherid", glVoucherIds.toArray()).append(")", new Object[0]);
        DB.execute(DBRoute.of("ai"), sql);
    }
}
