// Stand-in of the host platform: saves dimension groups (flex data). Equal values of the same flex
// type get the same group id; a new combination gets a new id.
package kd.bos.flex;

import java.util.List;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.flex.FlexEntireData;

public class FlexService {
    public static void batchSaveFlexData(int flexType, List<FlexEntireData> datas) {
        DBRoute route = DBRoute.of("bd");
        for (FlexEntireData data : datas) {
            if (data.getFlexDatas().isEmpty()) {
                data.setId(0L);
                continue;
            }
            TreeMap<String, Object> values = new TreeMap<>();
            for (FlexEntireData.FlexData d : data.getFlexDatas()) {
                values.put(d.getPropId(), d.getValue());
            }
            String key = values.toString();
            try (DataSet ds = DB.queryDataSet("FlexService", route, "select fid from t_bd_flexgroup where ftype = ? and fkey = ?",
                new Object[]{flexType, key})) {
                if (ds.hasNext()) {
                    data.setId(ds.next().getLong("fid"));
                    continue;
                }
            }
            long id = DB.genLongId("t_bd_flexgroup");
            DB.execute(route, "insert into t_bd_flexgroup (fid, ftype, fkey) values (?, ?, ?)", new Object[]{id, flexType, key});
            data.setId(id);
        }
    }
}
