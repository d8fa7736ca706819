/*
 * Maps event tracker ids to the ids of voucher tracker rows that share the same bill type, source
 * bill id and voucher id, and returns them as a set.
 */
package kd.fi.v2.fah.dao.query.tracker;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * 事件追踪记录在凭证追踪表（t_ai_daptracker）中的对应记录：同一单据类型、单据和凭证
 */
public class FahDapTrackerDao {

    public static Set<Long> queryDapTrackIdsByFahTrackIds(List<Long> fahTrackerIds) {
        Set<Long> result = new HashSet<>(fahTrackerIds.size());
        // An empty input returns the empty set without touching the database.
        if (fahTrackerIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select d.fid from t_ai_daptracker d inner join t_fah_evt_tracker t"
                + " on d.fbilltype = t.fsrc_billtype and d.fsourcebillid = t.fsrc_billid and d.fvoucherid = t.fgl_header_id where ")
                .appendIn("t.fid", fahTrackerIds.toArray());
        try (DataSet ds = DB.queryDataSet(FahDapTrackerDao.class.getName(), DBRoute.of("fi"), sql)) {
            // The set drops repeated ids when several tracker rows join to the same voucher
            // tracker row.
            for (Row row : ds) {
                result.add(row.getLong("fid"));
            }
        }
        return result;
    }
}
