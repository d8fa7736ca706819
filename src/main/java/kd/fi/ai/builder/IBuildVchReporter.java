/*
 * Collects per-bill outcomes of a run and persists them through SaveReoprt: errors carry a check
 * item and a level, and successes carry the biz and GL voucher ids and numbers.
 */
package kd.fi.ai.builder;

import java.util.List;
import java.util.function.Supplier;

/**
 * 凭证生成报告：先收集，SaveReoprt 时写库并清空
 */
public interface IBuildVchReporter {

    void AddErrorReport(AcctBookInfo book, SourceBillInfo sourceBill, Object srcBillId, String srcBillNo, String templateId,
                        VoucherCheckItem checkItem, VoucherErrLevel errLevel, String message, String buildType, String buildVchType);

    /**
     * Same as the first overload, plus a VoucherOnlineDocument code attached to the error.
     */
    void AddErrorReport(AcctBookInfo book, SourceBillInfo sourceBill, Object srcBillId, String srcBillNo, String templateId,
                        VoucherCheckItem checkItem, VoucherErrLevel errLevel, String message, String buildType, String buildVchType,
                        VoucherOnlineDocument document);

    /**
     * Takes the message as a Supplier instead of a ready string.
     */
    void AddErrorReport(AcctBookInfo book, SourceBillInfo sourceBill, Object srcBillId, String srcBillNo, String templateId,
                        VoucherCheckItem checkItem, VoucherErrLevel errLevel, Supplier<String> message, String buildType, String buildVchType);

    void AddSuccessReport(AcctBookInfo book, SourceBillInfo sourceBill, Object srcBillId, String srcBillNo, String templateId,
                          long bizVchId, long glVchId, String glVchNo, String bizVchNo, String buildType, String buildVchType);

    /**
     * Drops success entries whose source bill id is in the given list.
     */
    void reMoveSuccReport(List<Object> sourceBillIds);

    void SaveReoprt(String dbRouteKey);
}
