/*
 * Reads one ai_dapconfig row and wraps it in a DapConfig, matching either by bill entity alone or
 * by bill entity and event class.
 */
package kd.fi.ai.dap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * ai_dapconfig 的读取：按单据实体，或按事件类别
 */
public class DapCache {
    /**
     * Must include every column that the DapConfig constructor reads.
     */
    private static final String FIELDS = "id,billentity,billstatusfield,billstatusval,savebizvoucherentry,delaybuildevent";

    public static DapConfig getDapConfigCache(String billEntity) {
        return load(new QFilter("billentity", "=", billEntity));
    }

    public static DapConfig getDapConfigCache(String billEntity, long eventClassId) {
        return load(new QFilter("billentity", "=", billEntity).and(new QFilter("eventclass", "=", eventClassId)));
    }

    private static DapConfig load(QFilter filter) {
        DynamicObject row = QueryServiceHelper.queryOne("ai_dapconfig", FIELDS, filter.toArray());
        // When no row matches the result is null, so callers must null-check.
        return row == null ? null : new DapConfig(row);
    }
}
