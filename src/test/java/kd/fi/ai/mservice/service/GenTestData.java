/*
 * Builds the fixture for voucher generation tests on the "ai" route. load clears a fixed list of
 * tables and inserts one organization, code rule, app, DAP config, period, account book and two
 * accounts. It then stores one voucher template whose union type the caller chooses. bill adds
 * source bills afterwards, so callers run load first; otherwise the template and reference rows
 * are missing. Every statement goes through exec, which runs parameterized SQL against
 * DBRoute.of("ai").
 */
package kd.fi.ai.mservice.service;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.builder.GLVoucherUnionType;

/**
 * 凭证生成测试的数据：组织 10 的账簿 500（2026-12 期间），科目 1001、6001，单据类型 gen_testbill 的模板 7001（借 debitacct、贷 creditacct，金额 amount）
 */
final class GenTestData {
    /**
     * Entity number of the test bill, shared by the DAP config row and the template so both refer
     * to the same bill type.
     */
    static final String BILL = "gen_testbill";

    private GenTestData() {
    }

    /**
     * Takes the union type so the same bills can be generated under different summarizing rules.
     * Each call starts from emptied tables, so rows from an earlier load never remain.
     */
    static void load(GLVoucherUnionType unionType) {
        // Output tables such as reports, business vouchers, GL vouchers and trackers are cleared
        // along with the input tables.
        for (String table : new String[]{"t_gen_testbill", "t_gen_testbillentry", "t_ai_vchtemplate", "t_ai_dapconfig", "t_gl_accountbook", "t_bd_period",
                "t_bd_accountview", "t_bos_org", "t_bos_devportal_bizapp", "t_ai_buildreport", "t_ai_buildreportentry",
                "t_ai_bizvoucher", "t_ai_bizvoucherentry", "t_gl_voucher", "t_gl_voucherentry", "t_ai_daptracker", "t_bos_coderule", "t_bd_periodtype", "t_bd_accountbookstype", "t_bd_currency"}) {
            exec("delete from " + table);
        }
        exec("insert into t_bos_org (fid, fname) values (10, 'Org10')");
        exec("insert into t_bos_coderule (fid, fbizobject, fprefix, fserial) values (1, 'gl_voucher', 'JZ-', 0)");
        exec("insert into t_bos_devportal_bizapp (fid, fnumber, fname) values (1, 'gen', 'Test app')");
        exec("insert into t_ai_dapconfig (fid, fbillentity) values (1, ?)", BILL);
        exec("insert into t_bd_periodtype (fid, fname) values (1, 'Month')");
        exec("insert into t_bd_accountbookstype (fid, fname) values (1, 'Main')");
        exec("insert into t_bd_currency (fid, fname) values (1, 'CNY')");
        // Period 202612 is also the account book's current period, and the bill date that bill
        // sets falls between its begin and end timestamps.
        exec("insert into t_bd_period (fid, fname, fperiodtypeid, fbegindate, fenddate) values (202612, '2026-12', 1, ?, ?)",
                Timestamp.valueOf("2026-12-01 00:00:00"), Timestamp.valueOf("2026-12-31 00:00:00"));
        // Book 500 belongs to org 10, and its type, currency, account table and period type ids
        // all match the rows inserted above.
        exec("insert into t_gl_accountbook (fid, forgid, fbookstypeid, fbasecurrencyid, faccounttableid, fperiodtypeid, fcurperiodid, fenable)"
                + " values (500, 10, 1, 1, 1, 1, 202612, '1')");
        // Only account 1001 carries fiscash '1'; account 6001 omits that column. Both sit in
        // account table 1, the book's table.
        exec("insert into t_bd_accountview (fid, fnumber, faccounttable, fisleft, fenable, fiscash) values (1001, '1001', 1, '1', '1', '1')");
        exec("insert into t_bd_accountview (fid, fnumber, faccounttable, fisleft, fenable) values (6001, '6001', 1, '1', '1')");
        template(unionType);
    }

    static void exec(String sql, Object... params) {
        DB.execute(DBRoute.of("ai"), sql, params);
    }

    /**
     * Inserts one bill of amount 100 for org 10, numbered "B" plus the id. The credit account is
     * always 6001 and the caller picks the debit account; for example, bill(1, 1001) debits
     * account 1001.
     */
    static void bill(long id, long debitAcct) {
        exec("insert into t_gen_testbill (fid, fbillno, fbillstatus, forgid, fbizdate, famount, fdebitacctid, fcreditacctid)"
                + " values (?, ?, 'C', 10, ?, 100, ?, 6001)", id, "B" + id, Timestamp.valueOf("2026-12-05 00:00:00"), debitAcct);
    }

    /**
     * Creates one template line whose account comes from an expression (sourcetype "exp") naming a
     * bill field, with its original amount taken from the bill's amount field. The debit line uses
     * dc "1" and the credit line "-1".
     */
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

    /**
     * Builds template 7001 for the test bill, taking the accounting org from field org and the
     * voucher date from bizdate, with one business group holding a debit and a credit line. It is
     * serialized with XMLEncoder and stored in ffxml.
     */
    private static void template(GLVoucherUnionType unionType) {
        VCHTemplate tpl = new VCHTemplate();
        tpl.setSourceBill(BILL);
        tpl.setAcctOrgSet("org");
        tpl.getVchDateSet2().setSingleField("bizdate");
        tpl.setUnionType(unionType);
        VchTplBizGroup group = new VchTplBizGroup();
        group.getVchEntrys().add(entry("e1", 1, "1", "debitacct"));
        group.getVchEntrys().add(entry("e2", 2, "-1", "creditacct"));
        tpl.getBizGroups().add(group);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the encoder writes out the end of the XML document before the bytes are read
        // from out.
        try (XMLEncoder encoder = new XMLEncoder(out)) {
            encoder.writeObject(tpl);
        }
        exec("insert into t_ai_vchtemplate (fid, fname, fbilltype, fenable, ffxml) values (7001, 'T', ?, '1', ?)", BILL,
                new String(out.toByteArray(), StandardCharsets.UTF_8));
    }
}
