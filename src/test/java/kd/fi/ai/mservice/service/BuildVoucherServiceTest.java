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

    @Test
    void generatesNumberedVouchersOncePerBill() {
        GenTestData.load(GLVoucherUnionType.Single);
        GenTestData.bill(101L, 1001L);
        GenTestData.bill(103L, 1001L);
        assertNull(call("buildVoucher", BILL, new HashSet<>(Arrays.asList(101L, 103L))));
        assertEquals(new HashSet<>(Arrays.asList("JZ-1", "JZ-2")), new HashSet<>(column("gl_voucher", "billno")));
        assertEquals(2, column("ai_bizvoucher", "id").size());
        assertEquals(new HashSet<>(column("gl_voucher", "id")), new HashSet<>(column("ai_daptracker", "voucherid")));
        assertEquals(Arrays.asList("0", "0"), column("ai_buildreport", "buildstate"));

        // 再次生成：不生成新凭证，报告单据已生成凭证
        assertNull(call("buildVoucher", BILL, new HashSet<>(Arrays.asList(101L, 103L)), "{\"opr\":\"generateVoucher\"}"));
        assertEquals(2, column("gl_voucher", "id").size());
        DynamicObject again = QueryServiceHelper.queryOne("ai_buildreport", "entries.message", new QFilter("buildstate", "=", "1").toArray());
        assertEquals("单据已生成凭证。", again.getString("entries.message"));

        // 实时、向导、事件驱动生成走同一流程；实时生成不要求单据已审核
        GenTestData.bill(104L, 1001L);
        GenTestData.exec("update t_gen_testbill set fbillstatus = 'A' where fid = 104");
        GenTestData.bill(105L, 1001L);
        GenTestData.bill(106L, 1001L);
        assertNull(call("onTimeBuildVoucher", BILL, "audit", Collections.singleton(104L)));
        assertNull(call("iepBuildVoucher", BILL, Collections.singleton(105L)));
        assertNull(call("eventBuildVoucher", BILL, Collections.singleton(106L), null, 0L));
        assertEquals(5, column("ai_daptracker", "sourcebillid").size());
    }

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
        assertMerged(2);

        // 合并后分录借贷相抵为 0：不保存凭证，删除待合并凭证的数据，报告没有生成凭证分录
        GenTestData.load(GLVoucherUnionType.Union);
        GenTestData.bill(101L, 1001L);
        GenTestData.bill(103L, 1001L);
        GenTestData.exec("update t_gen_testbill set famount = -100 where fid = 103");
        GenTestData.exec("insert into t_ai_sysparam (fid, fkey, fvalue) values (1, 'fah.dap.splitbatchsize', '1')");
        try {
            call("buildVoucher", BILL, new HashSet<>(Arrays.asList(101L, 103L)));
        } finally {
            GenTestData.exec("delete from t_ai_sysparam");
        }
        assertEquals(0, column("gl_voucher", "id").size() + column("ai_bizvoucher", "id").size() + column("ai_daptracker", "id").size());
        assertEquals(Arrays.asList("没有生成凭证分录，请检查凭证模板分录配置。", "没有生成凭证分录，请检查凭证模板分录配置。"), column("ai_buildreport", "entries.message"));

        // 带合并码生成：凭证留待合并服务按合并码合并
        GenTestData.load(GLVoucherUnionType.Union);
        GenTestData.bill(101L, 1001L);
        GenTestData.bill(103L, 1001L);
        String scheme = "{\"sourceBills\":[{\"entityNumber\":\"" + BILL + "\",\"mergeCode\":\"M1\"}]}";
        assertNull(call("buildVoucher", BILL, new HashSet<>(Arrays.asList(101L, 103L)), null, scheme));
        assertEquals(0, column("gl_voucher", "id").size());
        assertNull(call("mergeGLVouchers", "M1", BILL));
        assertMerged(4);

        assertEquals("gl_voucher", call("getVoucherEntity", column("gl_voucher", "id").get(0)));
        assertEquals("gl_voucher", call("getPreviewVoucherEntity", 10L, 1L));
    }

    @Test
    void eachBillOfAMixedBatchGetsItsOwnReportAndNumber() {
        GenTestData.load(GLVoucherUnionType.Single);
        GenTestData.bill(101L, 1001L);
        GenTestData.bill(102L, 1001L);
        GenTestData.bill(103L, 1001L);
        GenTestData.exec("update t_gen_testbill set forgid = 20 where fid = 102");
        GenTestData.exec("update t_gen_testbill set fbizdate = ? where fid = 103", java.sql.Timestamp.valueOf("2026-11-05 00:00:00"));
        assertNull(call("buildVoucher", BILL, new HashSet<>(Arrays.asList(101L, 102L, 103L))));
        DynamicObjectCollection reports = QueryServiceHelper.query("ai_buildreport", "sourcebillno,buildstate,entries.message", null, "sourcebillid");
        assertEquals(Arrays.asList("B101", "B102", "B103"), Arrays.asList(reports.stream().map(r -> r.getString("sourcebillno")).toArray()));
        assertEquals("0", reports.get(0).getString("buildstate"));
        assertEquals("单据的核算组织没有凭证模板适用的账簿。", reports.get(1).getString("entries.message"));
        assertTrue(reports.get(2).getString("entries.message").startsWith("单据不满足凭证模板的取数条件："));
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
        assertEquals(Arrays.asList(gl.get(0).get("id"), gl.get(0).get("id")), column("ai_daptracker", "voucherid"));
    }

    private static java.util.List<Object> column(String entity, String field) {
        java.util.List<Object> values = new java.util.ArrayList<>();
        QueryServiceHelper.query(entity, field, null).forEach(r -> values.add(r.get(field)));
        return values;
    }

    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService", method, args);
    }
}
