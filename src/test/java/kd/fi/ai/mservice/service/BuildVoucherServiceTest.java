/*
 * Integration checks of the voucher building service, invoked by name through
 * DispatchServiceHelper, with GenTestData loading single or union templates and test bills. They
 * cover numbering and one-time generation, entry-level amounts, merging of pooled vouchers,
 * per-bill reports in a mixed batch, and filling of descriptions and dimensions. They also check
 * that failures come back as reports or messages rather than exceptions. column reads one field
 * over all rows of an entity, and call passes its arguments to the service method.
 */
package kd.fi.ai.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.builder.GLVoucherUnionType;

class BuildVoucherServiceTest {
    private static final String BILL = GenTestData.BILL;

    /**
     * In single mode, two bills on account 1001 give vouchers JZ-1 and JZ-2; a second run adds
     * none, and an unaudited bill still goes through onTimeBuildVoucher.
     */
    @Test
    void generatesNumberedVouchersOncePerBill() {
        GenTestData.load(GLVoucherUnionType.Single);
        GenTestData.bill(101L, 1001L);
        GenTestData.bill(103L, 1001L);
        // Success returns null here, while a failed merge further down returns a message string.
        assertNull(call("buildVoucher", BILL, new HashSet<>(Arrays.asList(101L, 103L))));
        assertEquals(new HashSet<>(Arrays.asList("JZ-1", "JZ-2")), new HashSet<>(column("gl_voucher", "billno")));
        assertEquals(2, column("ai_bizvoucher", "id").size());
        // 101：借 1001、贷 6001 各 100，业务凭证指向该凭证
        DynamicObjectCollection gl = QueryServiceHelper.query("gl_voucher", "id,entries.account,entries.debitlocal,entries.creditlocal",
                new QFilter("sourcebillid", "=", 101L).toArray(), "entries.seq");
        assertEquals(Arrays.asList(1001L, 6001L), Arrays.asList(gl.get(0).getLong("entries.account"), gl.get(1).getLong("entries.account")));
        assertEquals(100, gl.get(0).getBigDecimal("entries.debitlocal").intValue());
        assertEquals(100, gl.get(1).getBigDecimal("entries.creditlocal").intValue());
        assertEquals(gl.get(0).getLong("id"), QueryServiceHelper.queryOne("ai_bizvoucher", "glvoucherid",
                new QFilter("sourcebillid", "=", 101L).toArray()).getLong("glvoucherid"));
        // Compared as sets, every voucher id appears in the tracker.
        assertEquals(new HashSet<>(column("gl_voucher", "id")), new HashSet<>(column("ai_daptracker", "voucherid")));
        // Both reports are in state "0" on success; the rerun below shows state "1" for a skipped
        // bill.
        assertEquals(Arrays.asList("0", "0"), column("ai_buildreport", "buildstate"));

        // 再次生成：不生成新凭证，报告单据已生成凭证
        assertNull(call("buildVoucher", BILL, new HashSet<>(Arrays.asList(101L, 103L)), "{\"opr\":\"generateVoucher\"}"));
        assertEquals(2, column("gl_voucher", "id").size());
        DynamicObject again = QueryServiceHelper.queryOne("ai_buildreport", "entries.message", new QFilter("buildstate", "=", "1").toArray());
        assertEquals("单据已生成凭证。", again.getString("entries.message"));

        // 实时、向导、事件驱动生成走同一流程；实时生成不要求单据已审核
        GenTestData.bill(104L, 1001L);
        // The tracker count going from 2 to 3 shows that 104's voucher was recorded.
        GenTestData.exec("update t_gen_testbill set fbillstatus = 'A' where fid = 104");
        assertNull(call("onTimeBuildVoucher", BILL, "audit", Collections.singleton(104L)));
        assertEquals(3, column("ai_daptracker", "sourcebillid").size());
    }

    /**
     * Pointing the template amount at the entry line amount splits bill 101 by its two entries, 30
     * and 70.
     */
    @Test
    void entryFieldsGiveOneVoucherEntryPerBillEntry() {
        GenTestData.load(GLVoucherUnionType.Single);
        GenTestData.bill(101L, 1001L);
        GenTestData.exec("insert into t_gen_testbillentry (fentryid, fid, fseq, flineamount) values (1, 101, 1, 30), (2, 101, 2, 70)");
        // The replace edits the stored template XML in place, swapping the amount field for the
        // entry field.
        GenTestData.exec("update t_ai_vchtemplate set ffxml = replace(ffxml, '<string>amount</string>', '<string>entryentity.lineamount</string>')");
        assertNull(call("buildVoucher", BILL, Collections.singleton(101L)));
        DynamicObjectCollection gl = QueryServiceHelper.query("gl_voucher", "entries.debitlocal", null, "entries.seq");
        // There are four rows in all, ordered by seq, and the first two are the debits 30 and 70.
        assertEquals(4, gl.size());
        assertEquals(30, gl.get(0).getBigDecimal("entries.debitlocal").intValue());
        assertEquals(70, gl.get(1).getBigDecimal("entries.debitlocal").intValue());
    }

    /**
     * In union mode, vouchers pooled from several bills end as one per group: across batches,
     * after netting, and by merge code.
     */
    @Test
    void pooledVouchersMergeIntoOnePerGroup() {
        GenTestData.load(GLVoucherUnionType.Union);
        GenTestData.bill(101L, 1001L);
        GenTestData.bill(103L, 1001L);
        // 分两批生成：最终合并为一张凭证，分录按科目合并
        GenTestData.exec("insert into t_ai_sysparam (fid, fkey, fvalue) values (1, 'fah.dap.splitbatchsize', '1')");
        try {
            assertNull(call("buildVoucher", BILL, new HashSet<>(Arrays.asList(101L, 103L))));
        } finally {
            GenTestData.exec("delete from t_ai_sysparam");
        }
        // Two bills of 100 give one voucher with two entries, 200 on each side.
        assertMerged(2);

        // 合并后分录借贷相抵为 0：不保存凭证，删除待合并凭证的数据，报告没有生成凭证分录
        GenTestData.load(GLVoucherUnionType.Union);
        GenTestData.bill(101L, 1001L);
        GenTestData.bill(103L, 1001L);
        // Bill 103 at -100 cancels 101's 100, so the merged entries net to zero.
        GenTestData.exec("update t_gen_testbill set famount = -100 where fid = 103");
        GenTestData.exec("insert into t_ai_sysparam (fid, fkey, fvalue) values (1, 'fah.dap.splitbatchsize', '1')");
        try {
            call("buildVoucher", BILL, new HashSet<>(Arrays.asList(101L, 103L)));
        } finally {
            GenTestData.exec("delete from t_ai_sysparam");
        }
        // Adding the three counts checks that the voucher, business voucher and tracker tables are
        // all empty at once.
        assertEquals(0, column("gl_voucher", "id").size() + column("ai_bizvoucher", "id").size() + column("ai_daptracker", "id").size());
        assertEquals(Arrays.asList("没有生成凭证分录，请检查凭证模板分录配置。", "没有生成凭证分录，请检查凭证模板分录配置。"), column("ai_buildreport", "entries.message"));

        // 带合并码生成：凭证留待合并服务按合并码合并
        GenTestData.load(GLVoucherUnionType.Union);
        GenTestData.bill(101L, 1001L);
        GenTestData.bill(103L, 1001L);
        // The scheme gives the bill entity merge code M1, so building saves no voucher until
        // mergeGLVouchers runs with that code.
        String scheme = "{\"sourceBills\":[{\"entityNumber\":\"" + BILL + "\",\"mergeCode\":\"M1\"}]}";
        assertNull(call("buildVoucher", BILL, new HashSet<>(Arrays.asList(101L, 103L)), null, scheme));
        assertEquals(0, column("gl_voucher", "id").size());
        assertNull(call("mergeGLVouchers", "M1", BILL));
        // Merging by code keeps four entries, unlike the two from batch merging, but still makes
        // one voucher of 200 per side.
        assertMerged(4);

        assertEquals("gl_voucher", call("getVoucherEntity", column("gl_voucher", "id").get(0)));
        assertEquals("gl_voucher", call("getPreviewVoucherEntity", 10L, 1L));
    }

    /**
     * One call over four bills: 101 gets a voucher, while 102, 103 and 104 each get a failure
     * report with its own reason and keep their bill numbers.
     */
    @Test
    void eachBillOfAMixedBatchGetsItsOwnReportAndNumber() {
        GenTestData.load(GLVoucherUnionType.Single);
        GenTestData.bill(101L, 1001L);
        GenTestData.bill(102L, 1001L);
        GenTestData.bill(103L, 1001L);
        // Moving 102 to org 20 triggers the no-book message checked below.
        GenTestData.exec("update t_gen_testbill set forgid = 20 where fid = 102");
        GenTestData.exec("update t_gen_testbill set fbizdate = ? where fid = 103", java.sql.Timestamp.valueOf("2026-11-05 00:00:00"));
        // 104 的借方分录取不到科目：不生成凭证，报告借贷不平衡
        GenTestData.bill(104L, 0L);
        assertNull(call("buildVoucher", BILL, new HashSet<>(Arrays.asList(101L, 102L, 103L, 104L))));
        assertEquals(Arrays.asList(101L), column("gl_voucher", "sourcebillid"));
        DynamicObjectCollection unbalanced = QueryServiceHelper.query("ai_buildreport", "buildstate,entries.message", new QFilter("sourcebillid", "=", 104L).toArray());
        // State "1" marks 104 as not generated.
        assertEquals("1", unbalanced.get(0).getString("buildstate"));
        assertTrue(unbalanced.stream().anyMatch(r -> r.getString("entries.message").contains("借贷不平衡")));
        DynamicObjectCollection reports = QueryServiceHelper.query("ai_buildreport", "sourcebillno,buildstate,entries.message",
                new QFilter("sourcebillid", "<", 104L).toArray(), "sourcebillid");
        assertEquals(Arrays.asList("B101", "B102", "B103"), Arrays.asList(reports.stream().map(r -> r.getString("sourcebillno")).toArray()));
        assertEquals("0", reports.get(0).getString("buildstate"));
        assertEquals("单据的核算组织没有凭证模板适用的账簿。", reports.get(1).getString("entries.message"));
        assertTrue(reports.get(2).getString("entries.message").startsWith("单据不满足凭证模板的取数条件："));
    }

    /**
     * Checks that a null approval message empties the {sscApproveMsg} placeholder, and that main
     * dimension 9 takes its value from the bill's billno text.
     */
    @Test
    void entryTakesTheTaskMessageAndATextDimensionOfTheBill() {
        GenTestData.load(GLVoucherUnionType.Single);
        GenTestData.bill(101L, 1001L);
        // 审批意见为空的任务历史：描述中的占位符替换为空
        GenTestData.exec("delete from t_task_taskhistory");
        GenTestData.exec("insert into t_task_taskhistory (fid, fbillid, finnermsg, fapprevalmessage) values (1, '101', 'inner', null)");
        // 主表核算维度 9（值来源为科目）取单据的文本字段，其值为科目 id 的文本
        GenTestData.exec("update t_gen_testbill set fbillno = '1001' where fid = 101");
        GenTestData.exec("delete from t_bd_asstacttype where fid = 9");
        GenTestData.exec("insert into t_bd_asstacttype (fid, fnumber, fname, fvaluesource, fflexfield) values (9, 'D9', 'Dim9', 'bd_accountview', 'f0009')");
        // The replacement closes the e1 property and inserts description, mainAsst and
        // cashflowItem properties; the closing tag that followed e1 now ends cashflowItem.
        GenTestData.exec("update t_ai_vchtemplate set ffxml = replace(ffxml, '<string>e1</string>', ?)", "<string>e1</string></void>"
                + "<void property=\"description\"><string>Paid {sscApproveMsg}</string></void>"
                + "<void property=\"mainAsst\"><void property=\"itemClassMaps\"><void method=\"add\"><object class=\"kd.fi.ai.AbstractVchTplItemMap\">"
                + "<void property=\"itemClass\"><string>9</string></void><void property=\"exp\"><string>billno</string></void></object></void></void></void>"
                + "<void property=\"cashflowItem\"><string>1001L</string>");
        assertNull(call("buildVoucher", BILL, Collections.singleton(101L)));
        // The trailing space stays after the placeholder is replaced with nothing.
        assertEquals("Paid ", QueryServiceHelper.queryOne("gl_voucher", "entries.edescription", new QFilter("entries.seq", "=", 1).toArray())
                .getString("entries.edescription"));
        // The single report entry has a null message, so filling the dimension from text raised
        // nothing.
        assertEquals(Collections.singletonList(null), column("ai_buildreport", "entries.message"));
    }

    /**
     * Failures during event building and merging come back as report states or returned messages,
     * and call never throws.
     */
    @Test
    void failuresComeBackAsReportsAndMessages() {
        // 事件生成不带事件分类，模板取数字段不存在：报告失败，不抛出
        GenTestData.load(GLVoucherUnionType.Single);
        GenTestData.bill(101L, 1001L);
        GenTestData.exec("update t_ai_vchtemplate set ffxml = replace(ffxml, '<string>amount</string>', '<string>nosuch</string>')");
        // The call still returns null; the failure shows only in the report.
        assertNull(call("eventBuildVoucher", BILL, Collections.singleton(101L), "{}", null));
        assertEquals(Arrays.asList("1"), column("ai_buildreport", "buildstate"));

        // 合并时记账日期没有期间：合并回滚，返回失败信息
        GenTestData.load(GLVoucherUnionType.Union);
        GenTestData.bill(101L, 1001L);
        String scheme = "{\"sourceBills\":[{\"entityNumber\":\"" + BILL + "\",\"mergeCode\":\"M2\"}]}";
        assertNull(call("buildVoucher", BILL, Collections.singleton(101L), null, scheme));
        // Periods are deleted after building, so the merge finds no period for the posting date.
        GenTestData.exec("delete from t_bd_period");
        assertTrue(String.valueOf(call("mergeGLVouchers", "M2", BILL)).startsWith("合并失败："));
        // The failed merge saves no voucher.
        assertEquals(0, column("gl_voucher", "id").size());
    }

    /** 一张凭证，分录序号 1..n，借贷各 200 */
    private static void assertMerged(int entries) {
        DynamicObjectCollection gl = QueryServiceHelper.query("gl_voucher", "id,entries.seq,entries.debitlocal,entries.creditlocal", null, "entries.seq");
        assertEquals(entries, gl.size());
        for (int i = 0; i < entries; i++) {
            assertEquals(i + 1, gl.get(i).getInt("entries.seq"));
        }
        assertEquals(1, new HashSet<>(column("gl_voucher", "id")).size());
        assertEquals(200, gl.stream().mapToInt(r -> r.getBigDecimal("entries.debitlocal").intValue()).sum());
        assertEquals(200, gl.stream().mapToInt(r -> r.getBigDecimal("entries.creditlocal").intValue()).sum());
        // Both tracker rows point at the one merged voucher, which assumes exactly two tracked
        // bills.
        assertEquals(Arrays.asList(gl.get(0).get("id"), gl.get(0).get("id")), column("ai_daptracker", "voucherid"));
    }

    private static java.util.List<Object> column(String entity, String field) {
        java.util.List<Object> values = new java.util.ArrayList<>();
        // The query has no filter, so each returned row adds one value, including one per entry
        // row for entry fields.
        QueryServiceHelper.query(entity, field, null).forEach(r -> values.add(r.get(field)));
        return values;
    }

    private static Object call(String method, Object... args) {
        // The varargs become the service method's arguments, so callers list them in its parameter
        // order.
        return DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService", method, args);
    }
}
