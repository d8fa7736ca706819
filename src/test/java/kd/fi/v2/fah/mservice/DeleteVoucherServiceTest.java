/*
 * Checks voucher deletion for bills and its refusals. load reinserts five bills and four GL
 * vouchers. For each bill it adds one tracker and one business voucher, each with one entry and
 * ids derived from the bill id, plus an event that reached a GL header through the event tracker.
 * The first test deletes the vouchers of bills 201 and 202 and checks that exactly their related
 * rows vanish. The second covers a voucher shared with an unselected bill, a reversed bill and an
 * unlicensed event source.
 */
package kd.fi.v2.fah.mservice;

import static kd.fi.v2.fah.mservice.FahDelTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeleteVoucherServiceTest {

    @BeforeEach
    void load() {
        clean("t_fahdel_bill", "t_ai_event", "t_gl_voucher", "t_ai_daptracker", "t_ai_daptrackerentry", "t_ai_bizvoucher",
                "t_ai_bizvoucherentry", "t_fah_evt_tracker", "t_fah_bill_evt_status");
        for (long id = 201; id <= 205; id++) {
            exec("insert into t_fahdel_bill(fid,fbillno) values(?,?)", id, "V-" + id);
        }
        // 凭证801只含单据201，凭证802只含单据202；凭证803含单据203、204；凭证805是单据205的冲销凭证
        exec("insert into t_gl_voucher(fid,fbillno) values(801,'GL-801'),(802,'GL-802'),(803,'GL-803'),(805,'GL-805')");
        // Tracker ids are the bill id plus 1000, and only 205 carries reverse flag '1'.
        exec("insert into t_ai_daptracker(fid,fbilltype,fsourcebillid,fvoucherid,freverseflag) values"
                + "(1201,'fahdel_bill',201,801,'0'),(1202,'fahdel_bill',202,802,'0'),(1203,'fahdel_bill',203,803,'0'),"
                + "(1204,'fahdel_bill',204,803,'0'),(1205,'fahdel_bill',205,805,'1')");
        // 每张单据一张业务凭证，业务凭证和关联关系各有一条分录
        for (long bill = 201; bill <= 205; bill++) {
            // Bill 204 shares voucher 803 with bill 203; every other bill maps to bill + 600, e.g.
            // 202 gives 802.
            long voucher = bill == 204 ? 803 : bill + 600;
            // Entry ids are bill + 2000 under tracker bill + 1000, e.g. entry 2201 under tracker
            // 1201.
            exec("insert into t_ai_daptrackerentry(fentryid,fid,fseq) values(?,?,1)", bill + 2000, bill + 1000);
            // Business voucher ids are bill + 3000, e.g. 3201 for bill 201, and its entry on the
            // next line gets 4201.
            exec("insert into t_ai_bizvoucher(fid,fsourcebill,fsourcebillid,fglvoucherid) values(?,'fahdel_bill',?,?)", bill + 3000, bill, voucher);
            exec("insert into t_ai_bizvoucherentry(fentryid,fid,fseq) values(?,?,1)", bill + 4000, bill + 3000);
        }
        // 业务事件301经会计事件库生成了凭证804
        exec("insert into t_ai_event(fid,fbillno,fsrcbilltype) values(301,'EV-301','fahdel_bill')");
        exec("insert into t_fah_evt_tracker(fid,fsrc_billtype,fsrc_billid,fgl_header_id,fstatus,freverseflag) values(1301,'fahdel_bill',301,804,'4','0')");
    }

    @Test
    void deletesVoucherOfBill() {
        Object result = call("IDeleteVoucherService", "deleteVoucher", "fahdel_bill", new HashSet<>(Arrays.asList(201L, 202L)), null);
        // The call returns no request id, so the newest request of task type '8' is taken as the
        // one it created.
        Long requestId = ((Number) one("select max(fid) v from t_fah_request_task where ftasktype = '8'")).longValue();
        assertEquals(0L, ((Number) one("select count(1) v from t_fah_sys_busy_status where fid = ?", requestId)).longValue());
        assertNull(result);
        // one gives null when no row matches, so this passes only when both vouchers are gone.
        assertNull(one("select fid v from t_gl_voucher where fid in (801, 802)"));
        assertEquals("4", one("select fstatus v from t_fah_request_task where fid = ?", requestId));
        // 凭证的删除操作一并删除了其业务凭证和单据凭证关联关系（含分录）
        assertEquals(0L, count("t_ai_daptracker where fvoucherid in (801, 802)"));
        assertEquals(0L, count("t_ai_daptrackerentry where fid in (1201, 1202)"));
        assertEquals(0L, count("t_ai_bizvoucher where fglvoucherid in (801, 802)"));
        assertEquals(0L, count("t_ai_bizvoucherentry where fid in (3201, 3202)"));
        // 其他凭证的不动
        assertEquals(3L, count("t_ai_daptracker where fvoucherid in (803, 805)"));
        // Five entries were inserted and two deleted, so 3 remain table-wide.
        assertEquals(3L, count("t_ai_daptrackerentry"));
        assertEquals(3L, count("t_ai_bizvoucher where fglvoucherid in (803, 805)"));
        assertEquals(3L, count("t_ai_bizvoucherentry"));
    }

    @Test
    void refusesPartlySelectedVoucherReversedBillAndUnlicensedEvents() {
        // Voucher 803 also covers bill 204, which is not selected, hence the message's count of
        // one unselected bill.
        String result = (String) call("IDeleteVoucherService", "deleteVoucher", "fahdel_bill", new HashSet<>(Arrays.asList(203L)), null);
        assertTrue(result.contains("单据“V-203”删除凭证失败：请勾选待删除凭证对应的所有单据，未勾选单据1张。"), result);
        assertEquals(803L, ((Number) one("select fid v from t_gl_voucher where fid = 803")).longValue());

        result = (String) call("IDeleteVoucherService", "deleteVoucher", "fahdel_bill", new HashSet<>(Arrays.asList(205L)), null);
        assertTrue(result.contains("单据“V-205”删除凭证失败：单据已生成冲销凭证，仅支持冲销，不允许删除凭证。"), result);
        assertEquals(805L, ((Number) one("select fid v from t_gl_voucher where fid = 805")).longValue());
        // 被拒绝的单据保留凭证、业务凭证和关联关系
        assertEquals(3L, count("t_ai_daptracker where fvoucherid in (803, 805)"));
        assertEquals(3L, count("t_ai_daptrackerentry where fid in (1203, 1204, 1205)"));
        assertEquals(3L, count("t_ai_bizvoucher where fglvoucherid in (803, 805)"));
        assertEquals(3L, count("t_ai_bizvoucherentry where fid in (3203, 3204, 3205)"));

        // Here the bill type is ai_event and 301 is the event id; the refusal leaves its tracker
        // status at '4'.
        result = (String) call("IDeleteVoucherService", "deleteVoucher", "ai_event", new HashSet<>(Arrays.asList(301L)), null);
        assertTrue(result.contains("没有“财务+供应链+制造分组”中“会计事件库”应用许可，请联系管理员。"), result);
        assertEquals("4", one("select fstatus v from t_fah_evt_tracker where fid = 1301"));
    }

    /**
     * The argument is spliced in after FROM, so it carries the table name and any WHERE clause.
     */
    private static long count(String tableAndCondition) {
        return ((Number) one("select count(1) v from " + tableAndCondition)).longValue();
    }
}
