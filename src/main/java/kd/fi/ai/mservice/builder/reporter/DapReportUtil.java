/*
 * Writes one bill-level Error report per source bill. Each call creates its own reporter and
 * records the same message for every bill in the array. It then saves all entries in one call.
 */
package kd.fi.ai.mservice.builder.reporter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.VoucherOnlineDocument;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

/**
 * 单据级的生成报告：每张单据一条错误报告
 */
public class DapReportUtil {

    /**
     * Delegates with VoucherOnlineDocument.NONE when no document is given.
     */
    public static void saveReport(String entityKey, DynamicObject[] bills, String message, String buildType, String buildVoucherType) {
        saveReport(entityKey, bills, message, buildType, buildVoucherType, VoucherOnlineDocument.NONE);
    }

    public static void saveReport(String entityKey, DynamicObject[] bills, String message, String buildType, String buildVoucherType,
                                  VoucherOnlineDocument document) {
        IBuildVchReporter reporter = new BuildVchReporter();
        SourceBillInfo billInfo = new SourceBillInfo();
        billInfo.setEntityNumber(entityKey);
        // The bill-number field is resolved once per entity, not once per bill.
        String billNoField = DapBuildVoucherCommonUtil.getBillNoFormBill(entityKey);
        for (DynamicObject bill : bills) {
            reporter.AddErrorReport(null, billInfo, bill.getPkValue(), bill.getString(billNoField), null, VoucherCheckItem.Bill,
                    VoucherErrLevel.Error, message, buildType, buildVoucherType, document);
        }
        // Saved once after the loop under "gl"; an empty bills array still reaches this call.
        reporter.SaveReoprt("gl");
    }
}
