package kd.fi.ai.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.builder.GLVoucherUnionType;

class GenerateVoucherProcessTest {
    private static final String BILL = GenTestData.BILL;

    @BeforeEach
    void data() {
        GenTestData.load(GLVoucherUnionType.Single);
        GenTestData.bill(101L, 1001L);
        GenTestData.bill(102L, 0L);
    }

    @Test
    void billsGiveBalancedVouchersOrErrorReports() {
        Set<Long> ids = new HashSet<>(Arrays.asList(101L, 102L));
        GenerateVoucherProcess process = new GenerateVoucherProcess(BILL, ids, false, null, false, null, "generateVoucher", "A",
                new GenVoucherMemoryMergeTask("-neverneedprocess-test", ids, BILL), 0L);
        assertNull(process.generateVoucher());

        // 101: a business voucher and a GL voucher, each with the debit and the credit entry of the template
        DynamicObjectCollection gl = QueryServiceHelper.query("gl_voucher", "id,billno,sourcebillid,debitlocamount,creditlocamount,"
                + "entries.account,entries.debitlocal,entries.creditlocal", null, "entries.seq");
        assertEquals(2, gl.size());
        assertEquals("JZ-1", gl.get(0).getString("billno"));
        assertEquals(101L, gl.get(0).getLong("sourcebillid"));
        assertEquals(0, gl.get(0).getBigDecimal("debitlocamount").compareTo(gl.get(0).getBigDecimal("creditlocamount")));
        assertEquals(1001L, gl.get(0).getLong("entries.account"));
        assertEquals(0, new BigDecimal(100).compareTo(gl.get(0).getBigDecimal("entries.debitlocal")));
        assertEquals(6001L, gl.get(1).getLong("entries.account"));
        assertEquals(0, new BigDecimal(100).compareTo(gl.get(1).getBigDecimal("entries.creditlocal")));
        DynamicObjectCollection biz = QueryServiceHelper.query("ai_bizvoucher", "sourcebillid,glvoucherid,entryentity.account", null);
        assertEquals(2, biz.size());
        assertEquals(gl.get(0).getLong("id"), biz.get(0).getLong("glvoucherid"));
        assertEquals(gl.get(0).getLong("id"), QueryServiceHelper.queryOne("ai_daptracker", "voucherid",
                new QFilter("sourcebillid", "=", 101L).toArray()).getLong("voucherid"));

        // 102: its debit entry finds no account, so the bill gets no voucher but a failed report
        DynamicObjectCollection report = QueryServiceHelper.query("ai_buildreport", "buildstate,entries.message",
                new QFilter("sourcebillid", "=", 102L).toArray());
        assertEquals("1", report.get(0).getString("buildstate"));
        assertTrue(report.stream().anyMatch(r -> r.getString("entries.message").contains("借贷不平衡")));
        assertEquals("0", QueryServiceHelper.queryOne("ai_buildreport", "buildstate", new QFilter("sourcebillid", "=", 101L).toArray())
                .getString("buildstate"));
    }

    @Test
    void entryFieldsGiveOneVoucherEntryPerBillEntry() {
        GenTestData.exec("insert into t_gen_testbillentry (fentryid, fid, fseq, flineamount) values (1, 101, 1, 30), (2, 101, 2, 70)");
        GenTestData.exec("update t_ai_vchtemplate set ffxml = replace(ffxml, '<string>amount</string>', '<string>entryentity.lineamount</string>')");
        Set<Long> ids = new HashSet<>(Arrays.asList(101L));
        new GenerateVoucherProcess(BILL, ids, false, null, false, null, "generateVoucher", "A",
                new GenVoucherMemoryMergeTask("-neverneedprocess-test", ids, BILL), 0L).generateVoucher();
        DynamicObjectCollection gl = QueryServiceHelper.query("gl_voucher", "entries.account,entries.debitlocal", null, "entries.seq");
        assertEquals(4, gl.size());
        assertEquals(30, gl.get(0).getBigDecimal("entries.debitlocal").intValue());
        assertEquals(70, gl.get(1).getBigDecimal("entries.debitlocal").intValue());
    }
}
