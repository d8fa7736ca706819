/*
 * Tests the static ReverseUtil helpers used when a bill's voucher is reversed: finding tracked
 * bills and vouchers, checking business voucher entries and balance, generating ids and voucher
 * numbers, saving the reversing records, linking entries to bills, reading extension fields and
 * resolving accounts per period. load clears two ThreadCache entries and the tables involved. It
 * then inserts bill 7101's chain (GL voucher 7001, business voucher 7201 with two entries and a
 * flex value, tracker 7501) plus business vouchers 7203 and 7204. It also sets dap.dtx.enable,
 * which clear removes after each test.
 */
package kd.fi.ai.mservice.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.mservice.dtxservice.response.VoucherParam;

/** Bill 7101 has GL voucher 7001 from business voucher 7201; 7103's business voucher is unbalanced, 7104's has no entries, 7102 has none. */
class ReverseUtilTest {
    private static final DBRoute AI = DBRoute.of("ai");
    private static final String BT = "ap_revbill";
    /**
     * Every query is given all four bills, but only some of them have rows, so each helper's
     * filtering shows in its result.
     */
    private static final Set<Long> BILLS = ids(7101L, 7102L, 7103L, 7104L);

    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private static void sql(String sql) {
        DB.execute(AI, sql);
    }

    @BeforeEach
    void load() {
        // Removing the cached extension field lists makes each test read the t_ai_vchtplextfield
        // rows present at that point.
        ThreadCache.remove("ReverseUtil.getBizVoucherExtFields");
        ThreadCache.remove("ReverseUtil.getGlVoucherExtFields");
        for (String t : new String[]{"t_ai_bizvouchersubentry", "t_ai_bizvoucherentry", "t_ai_bizvoucher", "t_ai_daptracker",
                "t_gl_voucher", "t_ai_vchtplextfield", "t_ai_buildreport", "t_bd_accountview", "t_bd_accounttableperiod"}) {
            sql("delete from " + t);
        }
        // Only the gl_voucher code rule is replaced, with prefix REV-, so the saved reversal's
        // number can be checked by its prefix.
        sql("delete from t_bos_coderule where fbizobject = 'gl_voucher'");
        sql("insert into t_bos_coderule(fid, fbizobject, fprefix, fserial) values (7900, 'gl_voucher', 'REV-', 0)");
        sql("insert into t_gl_voucher(fid, fbillno, forgid, fbillstatus, fsourcebilltype, fsourcebillid) values (7001, 'GL-1', 11, 'C', '" + BT + "', 7101)");
        // Business voucher 7203 has debit 100 against credit 90, and 7204 has zero amounts and no
        // entries. Only 7201 refers to a GL voucher (7001); the others carry 0.
        sql("insert into t_ai_bizvoucher(fid, fsourcebill, fsourcebillid, fglvoucherid, forgid, fbookeddate, fdebitlocamount, fcreditlocamount) values"
                + " (7201, '" + BT + "', 7101, 7001, 11, DATE '2026-03-05', 100, 100), (7203, '" + BT + "', 7103, 0, 11, DATE '2026-03-09', 100, 90),"
                + " (7204, '" + BT + "', 7104, 0, 11, DATE '2026-03-01', 0, 0)");
        // Entry 7301 has no owning bill (empty type, id 0), so voucher 7001 appears in
        // getHasReverseFields until updateReverseFields links the entry.
        sql("insert into t_ai_bizvoucherentry(fentryid, fid, fseq, fdebitlocal, fcreditlocal, fbelongsbill, fbelongsbillid) values"
                + " (7301, 7201, 1, 100, 0, '', 0), (7302, 7201, 2, 0, 100, '" + BT + "', 7101), (7303, 7203, 1, 100, 0, '', 0)");
        // Flex value '31' on entry 7301 is expected on the reversing entry after the save, found
        // through entryIdMap.
        sql("insert into t_ai_bizvouchersubentry(fdetailid, fentryid, fseq, fflexfield, fvalue) values (7401, 7301, 1, 'f0001', '31')");
        // With freverseflag '0' the link is found under flag "0". After saveReverseData, bill 7101
        // is found under flag "1".
        sql("insert into t_ai_daptracker(fid, fbilltype, fsourcebillid, fvoucherid, freverseflag) values (7501, '" + BT + "', 7101, 7001, '0')");
        System.setProperty("dap.dtx.enable", "true");
    }

    @AfterEach
    void clear() {
        // Clearing the property keeps it from reaching tests run later in the same JVM.
        System.clearProperty("dap.dtx.enable");
    }

    @Test
    void reversingCallerFindsTheVoucherAndSavesItsReversal() {
        // Only bill 7101 has a tracker, and it has flag '0'.
        assertEquals(ids(7101L), ReverseUtil.getExistTrackerBillIds(BILLS, BT, "0"));
        Set<Long> vchIds = ReverseUtil.getTrackerVoucherIds(BILLS, BT);
        assertEquals(ids(7001L), vchIds);
        // Bills 7101 and 7103 have business voucher entries; 7104's business voucher has none and
        // 7102 has no business voucher.
        assertEquals(ids(7101L, 7103L), ReverseUtil.getHasBizVoucherEntry(BT, BILLS));
        // Of these, only 7101's debit and credit totals agree: 100 and 100, against 7103's 100 and
        // 90.
        assertEquals(ids(7101L), ReverseUtil.getEqualBizVoucherMoney(BT, ids(7101L, 7103L)));
        DynamicObject[] bizVouchers = ReverseUtil.getBizVoucherByVchIds(new QFilter("glvoucherid", "in", vchIds).toArray());
        assertEquals(1, bizVouchers.length);
        DynamicObject old = bizVouchers[0];

        // the reversing GL voucher, business voucher (new entry ids) and tracker
        DynamicObject gl = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        // genIds returns an array holding the requested count of ids; the single id here becomes
        // the new GL voucher's id.
        gl.set("id", ReverseUtil.genIds(1, "gl", "t_gl_voucher")[0]);
        gl.set("org", 11L);
        gl.set("sourcebilltype", BT);
        gl.set("sourcebillid", 7101L);
        // Numbers the new voucher using the gl_voucher code rule, which the saved billno later
        // shows through its REV- prefix.
        ReverseUtil.buildVoucherNumber(new DynamicObject[]{gl});
        DynamicObject biz = BusinessDataServiceHelper.newDynamicObject("ai_bizvoucher");
        biz.set("sourcebill", BT);
        biz.set("sourcebillid", 7101L);
        biz.set("glvoucherid", gl.get("id"));
        biz.set("bookeddate", old.getDate("bookeddate"));
        Map<Long, Long> entryIdMap = new HashMap<>();
        // One new id per old entry. The current size of entryIdMap picks the next unused one; for
        // example, the second old entry gets entryIds[1].
        Long[] entryIds = ReverseUtil.genIds(old.getDynamicObjectCollection("entryentity").size(), "ai", "t_ai_bizvoucherentry");
        for (DynamicObject e : old.getDynamicObjectCollection("entryentity")) {
            DynamicObject n = biz.getDynamicObjectCollection("entryentity").addNew();
            n.set("id", entryIds[entryIdMap.size()]);
            // Each reversing entry carries the negated debit of the entry it copies, e.g. 100
            // becomes -100.
            n.set("debitlocal", e.getBigDecimal("debitlocal").negate());
            // Maps each old entry id to its new id. After saveReverseData, 7301's sub-entry value
            // '31' is found under the new entry id.
            entryIdMap.put(e.getLong("id"), n.getLong("id"));
        }
        DynamicObject tracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
        tracker.set("billtype", BT);
        tracker.set("sourcebillid", 7101L);
        tracker.set("voucherid", gl.get("id"));
        // After this save, bill 7101 has two business vouchers and is found only with flag "1".
        // getTrackerVoucherIds returns nothing for the four bills, and a build report with
        // buildstate "0" exists for the bill.
        ReverseUtil.saveReverseData(new DynamicObject[]{biz}, new DynamicObject[]{gl}, new DynamicObject[]{tracker}, entryIdMap);

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(gl.get("id"), "gl_voucher");
        assertTrue(saved.getString("billno").startsWith("REV-"));
        assertEquals(2, QueryServiceHelper.query("ai_bizvoucher", "id", new QFilter("sourcebillid", "=", 7101L).toArray()).size());
        assertEquals("31", QueryServiceHelper.queryOne("ai_bizvoucher", "entryentity.subentryentity.value",
                new QFilter("entryentity.id", "=", entryIdMap.get(7301L)).toArray()).getString("entryentity.subentryentity.value"));
        assertEquals(ids(7101L), ReverseUtil.getExistTrackerBillIds(BILLS, BT, "1"));
        assertTrue(ReverseUtil.getTrackerVoucherIds(BILLS, BT).isEmpty());
        assertEquals("0", QueryServiceHelper.queryOne("ai_buildreport", "buildstate", new QFilter("sourcebillid", "=", 7101L).toArray())
                .getString("buildstate"));
        List<ECSession.Registration> calls = ECSession.registered();
        // The last registration carries the bill type and, for bill 7101, the number given to the
        // reversing voucher.
        VoucherParam param = (VoucherParam) calls.get(calls.size() - 1).param;
        assertEquals(BT, param.getBillEntityNumber());
        assertEquals(saved.getString("billno"), param.getBillVoucherMap().get(7101L).getVoucherNo());
    }

    @Test
    void unlinkedEntriesAreLinkedToTheirBill() {
        Set<Long> bills = ids(7101L, 7102L);
        // Voucher 7001 is reported because entry 7301 has no owning bill. After
        // updateReverseFields the entry points at 7101 and nothing is reported.
        assertEquals(ids(7001L), ReverseUtil.getHasReverseFields(BT, bills));
        ReverseUtil.updateReverseFields(BT, bills);
        assertTrue(ReverseUtil.getHasReverseFields(BT, bills).isEmpty());
        assertEquals(7101L, QueryServiceHelper.queryOne("ai_bizvoucher", "entryentity.belongsbillid",
                new QFilter("entryentity.id", "=", 7301L).toArray()).getLong("entryentity.belongsbillid"));
    }

    @Test
    void extensionFieldsAreThoseBothVouchersDeclare() {
        // From these three declarations, the business voucher helper returns revhead under Head
        // and revline under Entry, while the GL voucher helper returns only revhead. Neither
        // returns revnone.
        sql("insert into t_ai_vchtplextfield(fid, ffieldname, ffieldsort) values (1, 'revhead', 'Head'), (2, 'revline', 'Entry'), (3, 'revnone', 'Head')");
        Map<String, Set<String>> biz = ReverseUtil.getBizVoucherExtFields();
        assertEquals(Collections.singleton("revhead"), biz.get("Head"));
        assertEquals(Collections.singleton("revline"), biz.get("Entry"));
        Map<String, Set<String>> gl = ReverseUtil.getGlVoucherExtFields();
        assertEquals(Collections.singletonMap("Head", Collections.singleton("revhead")), gl);
    }

    @Test
    void accountIsTakenInTheVersionOfThePeriodsAccountTable() {
        // Accounts 8001 and 8002 share master 8000 in account tables 1 and 2. Only period 13 of
        // org 11 and book type 12 is assigned table 2.
        sql("insert into t_bd_accountview(fid, fnumber, fmasterid, faccounttable) values (8001, '1001', 8000, 1), (8002, '1001', 8000, 2)");
        sql("insert into t_bd_accounttableperiod(fid, forg, fbooktype, fperiod, faccounttable) values (1, 11, 12, 13, 2)");
        sql("delete from t_bd_period where fid in (13, 14)");
        sql("insert into t_bd_period(fid, fname) values (13, '2026-03'), (14, '2026-04')");
        // For period 13 the version in table 2 (8002) is returned; period 14 has no assignment,
        // and the given account 8001 comes back.
        assertEquals(8002L, ReverseUtil.getAccountDynamicObject(8001L, 8000L, 13L, 11L, 12L).getLong("id"));
        assertEquals(8001L, ReverseUtil.getAccountDynamicObject(8001L, 8000L, 14L, 11L, 12L).getLong("id"));
    }
}
