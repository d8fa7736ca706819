/*
 * Queries new-style build report headers in the log store by general-ledger voucher id and returns
 * the id, voucher and voucher number of each header.
 */
package kd.fi.ai.mservice.builder.reporter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;

/**
 * 凭证生成报告（新）的查询
 */
public class BuildVchReportUtils {
    /** 总账凭证的报告头 */
    public static List<DynamicObject> queryNewVchbuildReportByGlvoucherIds(List<Long> glVoucherIds) {
        return LogORM.create().query("ai_newbuildreporthead", "id,glvoucher,glvoucherno", new QFilter("glvoucher", "in", glVoucherIds).toArray(),
                -1, 0);
    }
}
