package kd.fi.ai.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.builder.GLVoucherUnionType;

class GenerateVoucherProcessTest {
    private static final String BILL = "gen_testbill";
    private static final DBRoute DB_ROUTE = DBRoute.of("ai");

    @BeforeEach
    void data() {
        for (String table : new String[]{"t_gen_testbill", "t_ai_vchtemplate", "t_ai_dapconfig", "t_gl_accountbook", "t_bd_period",
                "t_bd_accountview", "t_bos_org", "t_bos_devportal_bizapp", "t_ai_buildreport", "t_ai_buildreportentry",
                "t_ai_bizvoucher", "t_ai_bizvoucherentry", "t_gl_voucher", "t_gl_voucherentry", "t_ai_daptracker", "t_bos_coderule"}) {
            exec("delete from " + table);
        }
        exec("insert into t_bos_org (fid, fname) values (10, 'Org10')");
        exec("insert into t_bos_coderule (fid, fbizobject, fprefix, fserial) values (1, 'gl_voucher', 'JZ-', 0)");
        exec("insert into t_bos_devportal_bizapp (fid, fnumber, fname) values (1, 'gen', 'Test app')");
        exec("insert into t_ai_dapconfig (fid, fbillentity) values (1, ?)", BILL);
        exec("insert into t_bd_period (fid, fname, fperiodtypeid, fbegindate, fenddate) values (202612, '2026-12', 1, ?, ?)",
                Timestamp.valueOf("2026-12-01 00:00:00"), Timestamp.valueOf("2026-12-31 00:00:00"));
        exec("insert into t_gl_accountbook (fid, forgid, fbookstypeid, fbasecurrencyid, faccounttableid, fperiodtypeid, fcurperiodid, fenable)"
                + " values (500, 10, 1, 1, 1, 1, 202612, '1')");
        exec("insert into t_bd_accountview (fid, fnumber, faccounttable, fisleft, fenable, fiscash) values (1001, '1001', 1, '1', '1', '1')");
        exec("insert into t_bd_accountview (fid, fnumber, faccounttable, fisleft, fenable) values (6001, '6001', 1, '1', '1')");
        template();
        bill(101L, 1001L);
        bill(102L, 0L);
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

    private static void exec(String sql, Object... params) {
        DB.execute(DB_ROUTE, sql, params);
    }

    private static void bill(long id, long debitAcct) {
        exec("insert into t_gen_testbill (fid, fbillno, fbillstatus, forgid, fbizdate, famount, fdebitacctid, fcreditacctid)"
                + " values (?, ?, 'C', 10, ?, 100, ?, 6001)", id, "B" + id, Timestamp.valueOf("2026-12-05 00:00:00"), debitAcct);
    }

    private static VchTplEntry entry(String id, int seq, String dc, String account) {
        VchTplEntry entry = new VchTplEntry();
        entry.setId(id);
        entry.setSeq(seq);
        entry.setDc(dc);
        entry.getAccts().setSourcetype("exp");
        entry.getAccts().setExp(account);
        entry.setOriAmount("amount");
        return entry;
    }

    private static void template() {
        VCHTemplate tpl = new VCHTemplate();
        tpl.setSourceBill(BILL);
        tpl.setAcctOrgSet("org");
        tpl.getVchDateSet2().setSingleField("bizdate");
        tpl.setUnionType(GLVoucherUnionType.Single);
        VchTplBizGroup group = new VchTplBizGroup();
        group.getVchEntrys().add(entry("e1", 1, "1", "debitacct"));
        group.getVchEntrys().add(entry("e2", 2, "-1", "creditacct"));
        tpl.getBizGroups().add(group);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XMLEncoder encoder = new XMLEncoder(out)) {
            encoder.writeObject(tpl);
        }
        exec("insert into t_ai_vchtemplate (fid, fname, fbilltype, fenable, ffxml) values (7001, 'T', ?, '1', ?)", BILL,
                new String(out.toByteArray(), StandardCharsets.UTF_8));
    }
}
