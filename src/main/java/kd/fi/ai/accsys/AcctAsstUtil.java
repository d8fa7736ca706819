/*
 * Looks up the assist dimension types attached to one account in bd_accountview and returns them
 * as id to number, in the order the query returns them.
 */
package kd.fi.ai.accsys;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 科目核算维度工具
 */
public class AcctAsstUtil {

    /**
     * @return 科目所挂核算维度：维度类型ID -> 维度类型编码
     */
    public static Map<Long, String> asstTypeInAcct(Long accountId) {
        Map<Long, String> asstTypes = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview",
            "checkitementry.asstactitem.id asstid, checkitementry.asstactitem.number asstnumber",
            new QFilter[] {new QFilter("id", "=", accountId)})) {
            // Rows whose asstid is 0 carry no dimension and are skipped, so an account without any
            // dimensions yields an empty map. A repeated id keeps its first position in the map
            // but takes the last number read.
            if (row.getLong("asstid") != 0L) {
                asstTypes.put(row.getLong("asstid"), row.getString("asstnumber"));
            }
        }
        return asstTypes;
    }
}
