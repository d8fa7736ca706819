/*
 * Reads the universal journal table's columns once, then registers for each given scheme, as
 * dimension rows, every column that scheme has not yet recorded. Columns come from
 * information_schema in table order, with FID left out and names lower-cased. Each one is compared
 * against the scheme's key set from queryRegDimKeys, and every new row gets an id from
 * DB.genLongId.
 */
package kd.fi.vla.fah.services.regdim;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.vla.fah.dao.vla.FahVLAAccountServiceDao;

/**
 * 检查源通用日记账表的列，把未登记的列登记为方案的维度
 */
public class FahCheckAndRegCKTabDimColumnService {

    private static final FahCheckAndRegCKTabDimColumnService INSTANCE = new FahCheckAndRegCKTabDimColumnService();

    public static FahCheckAndRegCKTabDimColumnService getInstance() {
        return INSTANCE;
    }

    public void batchCheckAndRegCKTabDimColumns(long srcUJDBId, List<Long> schemeIds) {
        List<String[]> columns = new ArrayList<>();
        // The column list is built before the loop, so every scheme is checked against the same
        // snapshot of the table.
        try (DataSet dataSet = DB.queryDataSet(getClass().getName(), FAHCommonConstant.AI, "select lower(column_name) fieldkey, data_type"
                + " from information_schema.columns where table_name = upper(?) and column_name <> 'FID' order by ordinal_position",
                new Object[]{FahVLAAccountServiceDao.UNIVERSAL_JOURNAL_TABLE})) {
            for (Row row : dataSet) {
                columns.add(new String[]{row.getString("fieldkey"), row.getString("data_type")});
            }
        }
        // An empty schemeIds list leaves the column query as the only work done.
        for (Long schemeId : schemeIds) {
            Set<String> registered = FahVLAAccountServiceDao.queryRegDimKeys(schemeId);
            List<Object[]> params = new ArrayList<>();
            for (String[] column : columns) {
                // The contains check is an exact string match, so the lower-cased name must equal
                // the stored key in the same case.
                if (!registered.contains(column[0])) {
                    params.add(new Object[]{DB.genLongId("t_fah_vla_regdim"), schemeId, column[0], column[1]});
                }
            }
            // The batch is issued even when params is empty, that is when every column is already
            // registered for the scheme.
            DB.executeBatch(FAHCommonConstant.AI, "insert into t_fah_vla_regdim (fid, fschemeid, ffieldkey, fdatatype) values (?, ?, ?, ?)", params);
        }
    }
}
