/*
 * Resets system properties and reloads tracker, event tracker, voucher, tenant, config and bill
 * tables in the fi database. It then rebuilds the master database's tracker table over a direct
 * JDBC connection. Tests call load before each scenario and use call to invoke ai services by
 * name, with the result cast to whatever type the caller assigns.
 */
package kd.fi.ai.mservice.service;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.Schema;
import kd.bos.servicehelper.DispatchServiceHelper;

/** Bills of two types linked to vouchers here, and a voucher 6001 (6002) mirroring master voucher 9001 (9002). */
final class DapFixture {
    /**
     * M2 and M3 are above the int range of about 2.1 billion, covering bill ids that only fit a
     * long.
     */
    static final long M1 = 777L, M2 = 3000000000002L, M3 = 3000000000003L;

    static void load() throws Exception {
        // Clearing these properties first stops settings made by one test from carrying into the
        // next.
        System.clearProperty("fah.daptracker.sync.billtype");
        System.clearProperty("fah.trace.voucher.cross.tenant");
        System.clearProperty("voucherno.nestedbill.ap_dappay");
        DBRoute fi = DBRoute.of("fi");
        // Every table is emptied before the inserts so the fixed ids never collide.
        for (String t : new String[]{"t_ai_daptracker", "t_fah_evt_tracker", "t_gl_voucher", "t_ai_tenant", "t_ai_dapconfig",
                "t_ap_dappay", "t_ap_dappay_dapw"}) {
            DB.execute(fi, "delete from " + t);
        }
        // Bill 1001 has two vouchers, 1003 has reverse flag '1', 1004 points at 6002, and
        // ar_daprec bill 2001 shares voucher 5001.
        DB.execute(fi, "insert into t_ai_daptracker(fid, fbilltype, fsourcebillid, fvoucherid, freverseflag, foper) values"
                + " (1, 'ap_dappay', 1001, 5001, '0', 'generateVoucher'), (2, 'ap_dappay', 1001, 5002, '0', 'generateVoucher'),"
                + " (3, 'ar_daprec', 2001, 5001, '0', ''), (4, 'ap_dappay', 1003, 5002, '1', ''), (5, 'ap_dappay', 1004, 6002, '0', '')");
        // Bill 1002 is linked to voucher 5003 only through the event tracker.
        DB.execute(fi, "insert into t_fah_evt_tracker(fid, fsrc_billtype, fsrc_billid, fgl_header_id, fstatus, freverseflag)"
                + " values (1, 'ap_dappay', 1002, 5003, '4', '0')");
        // Only 6001 and 6002 have nonzero org, book type and period, and source tenant 77, the
        // master tenant row inserted below.
        DB.execute(fi, "insert into t_gl_voucher(fid, fbillno, forgid, fbooktypeid, fperiodid, fsourcebilltype, fsourcetenantid,"
                + " frelationvoucherid) values (5001, 'V-001', 0, 0, 0, 'ap_dappay', 0, 0), (5002, 'V-002', 0, 0, 0, 'ap_dappay', 0, 0),"
                + " (5003, 'V-003', 0, 0, 0, 'ap_dappay', 0, 0), (6001, 'V-101', 11, 12, 13, 'ap_dappay', 77, 9001),"
                + " (6002, 'V-102', 11, 12, 13, 'ar_daprec', 77, 9002)");
        DB.execute(fi, "insert into t_ai_tenant(fid, ftenantid, faccountid, fismaster) values (77, 'master', 'macc', '1')");
        DB.execute(fi, "insert into t_ai_dapconfig(fid, fbillentity, fisdap) values (1, 'ap_dappay', '1'), (2, 'ar_daprec', '0')");
        DB.execute(fi, "insert into t_ap_dappay(fid, fbillno) values (1001, 'P1'), (1002, 'P2'), (1003, 'P3'), (1004, 'P4')");
        DB.execute(fi, "insert into t_ap_dappay_dapw(fid, fsourcebillid, foper) values (1, 1004, 'audit')");
        // The URL comes from the fi.master.db.url property; Schema.createTables runs on that
        // connection before its tracker table is cleared.
        try (Connection c = DriverManager.getConnection(System.getProperty("fi.master.db.url"), "sa", "");
             Statement st = c.createStatement()) {
            Schema.createTables(c);
            st.execute("delete from t_ai_daptracker");
            // In the master tracker, M1 and M2 map to voucher 9001 and ar_daprec M3 maps to 9002,
            // the ids that 6001 and 6002 relate to.
            st.execute("insert into t_ai_daptracker(fid, fbilltype, fsourcebillid, fvoucherid, freverseflag) values"
                    + " (1, 'ap_dappay', " + M1 + ", 9001, '0'), (2, 'ap_dappay', " + M2 + ", 9001, '0'),"
                    + " (3, 'ar_daprec', " + M3 + ", 9002, '0')");
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T call(String service, String method, Object... args) {
        return (T) DispatchServiceHelper.invokeBizService("fi", "ai", service, method, args);
    }

    private DapFixture() {
    }
}
