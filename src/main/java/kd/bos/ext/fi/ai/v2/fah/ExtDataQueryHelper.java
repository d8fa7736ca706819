/*
 * Groups ai_event ids by their srcbilltype, querying them in batches of at most 2000 ids.
 */
package kd.bos.ext.fi.ai.v2.fah;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务事件（ai_event）单据查询
 */
public class ExtDataQueryHelper {

    /**
     * 按业务事件记录的来源单据类型分组
     */
    public static Map<String, List<Long>> groupByBillType(Collection<Long> eventBillIds) {
        Map<String, List<Long>> result = new HashMap<>(8);
        // Batching keeps each IN list to 2000 ids or fewer; e.g. 4500 ids make three queries.
        for (List<Long> ids : DapBuildVoucherCommonUtil.splitbatch(new ArrayList<>(eventBillIds), 2000)) {
            try (DataSet ds = QueryServiceHelper.queryDataSet(ExtDataQueryHelper.class.getName(), "ai_event", "id,srcbilltype",
                    new QFilter("id", "in", ids).toArray(), null)) {
                for (Row row : ds) {
                    // Ids with no ai_event row are dropped; a null srcbilltype becomes a null key,
                    // which HashMap allows.
                    result.computeIfAbsent(row.getString("srcbilltype"), k -> new ArrayList<>()).add(row.getLong("id"));
                }
            }
        }
        return result;
    }
}
