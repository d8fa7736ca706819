/*
 * Undoes the links to ledger vouchers after a merge fails to save. Three statements on the gl
 * route, all keyed by the same voucher ids, delete trackers, reset business vouchers and clear
 * report fields.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 合并凭证未能保存时，撤销指向这些凭证的关系：删除 DAP 关系，业务凭证恢复为未生成总账凭证，报告去掉凭证
 */
public class MergeUtil {
    public static void rollbackMergeDataByGlVoucher(Set<Object> glVoucherIds) {
        // An empty set returns early, because "in" with no placeholders would be invalid SQL.
        if (glVoucherIds.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>(glVoucherIds);
        // Builds one placeholder per id, reused by all three statements with the same parameter
        // array.
        String in = QFilterBuilder.buildSQLParamHolder(ids.size());
        DBRoute route = DBRoute.of("gl");
        DB.execute(route, "delete from t_ai_daptracker where fvoucherid in " + in, ids.toArray());
        DB.execute(route, "update t_ai_bizvoucher set fglvoucherid = 0, fbuildglvoucher = '0' where fglvoucherid in " + in, ids.toArray());
        DB.execute(route, "update t_ai_buildreport set fglvoucherid = 0, fglvoucherno = '' where fglvoucherid in " + in, ids.toArray());
    }
}
