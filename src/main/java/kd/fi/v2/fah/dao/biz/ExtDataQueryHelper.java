/*
 * Passes the event ids straight to the platform helper of the same name, which groups them by
 * source bill type.
 */
package kd.fi.v2.fah.dao.biz;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 业务事件（ai_event）单据查询
 */
public class ExtDataQueryHelper {

    /**
     * 按业务事件记录的来源单据类型分组
     */
    public static Map<String, List<Long>> groupByBillType(Collection<Long> eventBillIds) {
        return kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper.groupByBillType(eventBillIds);
    }
}
