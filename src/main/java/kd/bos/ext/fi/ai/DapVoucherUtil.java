/*
 * Builds error entries in a BuildVchReporter and saves them under "gl" with one save per method
 * call; each entry uses VoucherCheckItem.Other at Error level.
 */
package kd.bos.ext.fi.ai;

import java.util.Date;
import java.util.List;

import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;

/**
 * 生成凭证异常时的生成报告
 */
public class DapVoucherUtil {

    /**
     * 每张单据一条失败报告，内容为异常信息
     */
    public static void generateExceptionReport(Exception e, String billType, List<Long> billIds, String message, Object book,
                                               Object template, boolean isEvent, Object buildType, Date start) {
        IBuildVchReporter reporter = new BuildVchReporter();
        // One SourceBillInfo carrying only the bill type is shared by every entry in the loop.
        SourceBillInfo billInfo = new SourceBillInfo();
        billInfo.setEntityNumber(billType);
        for (Long billId : billIds) {
            // The text is the message when one is given, otherwise String.valueOf(e), which yields
            // "null" if e is also null; buildType is stored through toString.
            reporter.AddErrorReport(null, billInfo, billId, null, null, VoucherCheckItem.Other, VoucherErrLevel.Error,
                    message == null ? String.valueOf(e) : message, buildType == null ? null : buildType.toString(), "");
        }
        // Saving happens once after the loop, so an empty billIds list adds no entries but still
        // calls the save.
        reporter.SaveReoprt("gl");
    }

    /**
     * 不对应单据的一条失败报告
     */
    public static void generateNewExceptionReport(Exception e, String billType, String message, Object buildType) {
        IBuildVchReporter reporter = new BuildVchReporter();
        SourceBillInfo billInfo = new SourceBillInfo();
        billInfo.setEntityNumber(billType);
        // Bill id 0 marks an entry tied to no particular bill.
        reporter.AddErrorReport(null, billInfo, 0L, null, null, VoucherCheckItem.Other, VoucherErrLevel.Error,
                message == null ? String.valueOf(e) : message, buildType == null ? null : buildType.toString(), "");
        reporter.SaveReoprt("gl");
    }
}
