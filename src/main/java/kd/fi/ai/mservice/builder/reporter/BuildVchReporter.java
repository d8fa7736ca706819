/*
 * Collects build messages and outcomes in memory and writes them out in a batch, with one Report
 * for each key of bill type, source bill id, template id and book id. Error calls and success
 * calls merge into the same report through getReport. That method overwrites the descriptive
 * fields on each call but keeps an earlier bill number when a later call passes null. SaveReoprt
 * turns each report into an ai_buildreport head with one entry per message, saves the heads,
 * copies them into the new report tables through LogORM and then empties the map.
 * saveVoucherReport adds outside headers to the same map and saves them through SaveReoprt.
 */
package kd.fi.ai.mservice.builder.reporter;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logorm.LogORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.VoucherOnlineDocument;

/**
 * 凭证生成报告：按单据、模板、账簿汇成一张报告（ai_buildreport），明细为各条信息；
 * 有错误级信息的报告生成状态为 1（失败），否则为 0（成功）
 */
public class BuildVchReporter implements IBuildVchReporter {

    /**
     * Insertion order is kept, so reports are saved in the order in which they were first touched.
     */
    private final Map<String, Report> reports = new LinkedHashMap<>();

    /**
     * Each details row holds the message, the check item value, the error level value and the
     * online document code, in that order, and SaveReoprt reads them by index.
     */
    private static class Report {
        String billType;
        Object srcBillId;
        String srcBillNo;
        String templateId;
        long bookId;
        long orgId;
        long bizVchId;
        long glVchId;
        String glVchNo;
        String bizVchNo;
        String buildType;
        String buildVchType;
        boolean success;
        final List<Object[]> details = new ArrayList<>();
    }

    private Report getReport(AcctBookInfo book, SourceBillInfo sourceBill, Object srcBillId, String srcBillNo, String templateId,
                             String buildType, String buildVchType) {
        long bookId = book == null ? 0L : book.getBookId();
        String billType = sourceBill == null ? null : sourceBill.getEntityNumber();
        // For example, bill type X, bill 100, template 7 and book 5 give the key "X|100|7|5". A
        // null book gives book id 0, and a null bill type appears as "null".
        String key = billType + "|" + srcBillId + "|" + templateId + "|" + bookId;
        Report report = reports.computeIfAbsent(key, k -> new Report());
        report.billType = billType;
        report.srcBillId = srcBillId;
        report.bookId = bookId;
        report.orgId = book == null ? 0L : book.getAcctOrgId();
        report.templateId = templateId;
        // Later calls overwrite these fields, so the build types of the last call are the ones
        // stored.
        report.buildType = buildType;
        report.buildVchType = buildVchType;
        if (srcBillNo != null) {
            report.srcBillNo = srcBillNo;
        }
        return report;
    }

    @Override
    public void AddErrorReport(AcctBookInfo book, SourceBillInfo sourceBill, Object srcBillId, String srcBillNo, String templateId,
                               VoucherCheckItem checkItem, VoucherErrLevel errLevel, String message, String buildType, String buildVchType) {
        AddErrorReport(book, sourceBill, srcBillId, srcBillNo, templateId, checkItem, errLevel, message, buildType, buildVchType,
                VoucherOnlineDocument.NONE);
    }

    @Override
    public void AddErrorReport(AcctBookInfo book, SourceBillInfo sourceBill, Object srcBillId, String srcBillNo, String templateId,
                               VoucherCheckItem checkItem, VoucherErrLevel errLevel, String message, String buildType, String buildVchType,
                               VoucherOnlineDocument document) {
        Report report = getReport(book, sourceBill, srcBillId, srcBillNo, templateId, buildType, buildVchType);
        // A null document stores an empty code; checkItem and errLevel must not be null.
        report.details.add(new Object[]{message, checkItem.getValue(), errLevel.getValue(), document == null ? "" : document.getCode()});
    }

    @Override
    public void AddErrorReport(AcctBookInfo book, SourceBillInfo sourceBill, Object srcBillId, String srcBillNo, String templateId,
                               VoucherCheckItem checkItem, VoucherErrLevel errLevel, Supplier<String> message, String buildType, String buildVchType) {
        // The supplier is called right away; the message is not deferred until save.
        AddErrorReport(book, sourceBill, srcBillId, srcBillNo, templateId, checkItem, errLevel, message.get(), buildType, buildVchType);
    }

    @Override
    public void AddSuccessReport(AcctBookInfo book, SourceBillInfo sourceBill, Object srcBillId, String srcBillNo, String templateId,
                                 long bizVchId, long glVchId, String glVchNo, String bizVchNo, String buildType, String buildVchType) {
        Report report = getReport(book, sourceBill, srcBillId, srcBillNo, templateId, buildType, buildVchType);
        // Marking success does not clear earlier details, so an Error-level detail still makes the
        // report fail on save.
        report.success = true;
        report.bizVchId = bizVchId;
        report.glVchId = glVchId;
        report.glVchNo = glVchNo;
        report.bizVchNo = bizVchNo;
    }

    @Override
    public void reMoveSuccReport(List<Object> sourceBillIds) {
        // Only the successful reports of the given bills are removed, and failed ones stay.
        // contains uses equals, so the ids must also match in type; for example, Long 100 does not
        // match String "100".
        reports.values().removeIf(r -> r.success && sourceBillIds.contains(r.srcBillId));
    }

    /**
     * 同样的报告也写入新报告（ai_newbuildreporthead 及其明细 ai_newbuildreportentry）
     */
    private static void saveNewReports(List<DynamicObject> heads) {
        List<DynamicObject> newHeads = new ArrayList<>(heads.size());
        List<DynamicObject> newEntries = new ArrayList<>();
        for (DynamicObject head : heads) {
            DynamicObject newHead = BusinessDataServiceHelper.newDynamicObject("ai_newbuildreporthead");
            for (String field : new String[]{"billtype", "sourcebillid", "glvoucherno", "buildstate", "createtime"}) {
                newHead.set(field, head.get(field));
            }
            newHead.set("glvoucher", head.getLong("glvoucher"));
            // The id is set before the entries are built because each entry stores newHead's
            // primary key as its head reference.
            newHead.set("id", DB.genLongId("t_ai_newbuildreporthead"));
            newHeads.add(newHead);
            for (DynamicObject entry : head.getDynamicObjectCollection("entries")) {
                DynamicObject newEntry = BusinessDataServiceHelper.newDynamicObject("ai_newbuildreportentry");
                newEntry.set("buildreportheadid", newHead.getPkValue());
                newEntry.set("checkitem", entry.get("checkitem"));
                newEntry.set("errlevel", entry.get("errlevel"));
                newEntry.set("message", entry.get("message"));
                newEntries.add(newEntry);
            }
        }
        LogORM logORM = LogORM.create();
        logORM.insert(newHeads);
        // Heads are inserted before their entries.
        logORM.insert(newEntries);
    }

    @Override
    public void SaveReoprt(String dbRouteKey) {
        if (reports.isEmpty()) {
            return;
        }
        Date now = new Date();
        List<DynamicObject> heads = new ArrayList<>(reports.size());
        for (Report report : reports.values()) {
            DynamicObject head = BusinessDataServiceHelper.newDynamicObject("ai_buildreport");
            head.set("billtype", report.billType);
            // The source bill id has to be numeric in its string form: "100" becomes 100L, a
            // non-numeric id throws NumberFormatException, and null is stored as 0.
            head.set("sourcebillid", report.srcBillId == null ? 0L : Long.parseLong(report.srcBillId.toString()));
            head.set("sourcebillno", report.srcBillNo);
            head.set("vchtemplate", report.templateId);
            head.set("book", report.bookId);
            head.set("org", report.orgId);
            head.set("bizvoucher", report.bizVchId);
            head.set("bizvoucherno", report.bizVchNo);
            head.set("glvoucher", report.glVchId);
            head.set("glvoucherno", report.glVchNo);
            head.set("buildtype", report.buildType);
            head.set("buildvouchertype", report.buildVchType);
            // Compares the error level value stored in the third column of each details row.
            boolean failed = report.details.stream().anyMatch(d -> VoucherErrLevel.Error.getValue().equals(d[2]));
            // This reads as failed || (!success && has details). For example, a report with only
            // warnings and no success call gets state 1, a successful report with warnings gets 0,
            // and a report with neither details nor success gets 0.
            head.set("buildstate", failed || !report.success && !report.details.isEmpty() ? "1" : "0");
            head.set("createtime", now);
            DynamicObjectCollection entries = head.getDynamicObjectCollection("entries");
            for (Object[] detail : report.details) {
                DynamicObject entry = entries.addNew();
                entry.set("message", detail[0]);
                entry.set("checkitem", detail[1]);
                entry.set("errlevel", detail[2]);
                entry.set("onlinedoc", detail[3]);
            }
            heads.add(head);
        }
        SaveServiceHelper.save(heads.toArray(new DynamicObject[0]));
        saveNewReports(heads);
        // The map is cleared only after both saves, so an exception in either one leaves all
        // reports in the map.
        reports.clear();
    }

    /**
     * 保存单据的生成报告（如凭证反关联）：失败的报告记一条错误信息；与 SaveReoprt 一样，保存过的报告从列表移除
     */
    public void saveVoucherReport(String dbRouteKey, List<ReportHeader> reportHeaders, List<?> reportEntries) {
        for (ReportHeader header : reportHeaders) {
            // These keys have the form billType|billId, which differs from the four-part keys of
            // getReport, so they never merge with reports added through the Add methods.
            Report report = reports.computeIfAbsent(header.getBillType() + "|" + header.getBillId(), k -> new Report());
            report.billType = header.getBillType();
            report.srcBillId = header.getBillId();
            // A build state of "0" means success; any other value adds one Error-level detail that
            // holds the header's message.
            report.success = "0".equals(header.getBuildState());
            if (!report.success) {
                report.details.add(new Object[]{header.getMessage(), VoucherCheckItem.Bill.getValue(), VoucherErrLevel.Error.getValue(), ""});
            }
        }
        // Saves every pending report in the map, not only the ones that came from reportHeaders.
        SaveReoprt(dbRouteKey);
        // Empties the caller's list once the reports are saved.
        reportHeaders.clear();
    }
}
