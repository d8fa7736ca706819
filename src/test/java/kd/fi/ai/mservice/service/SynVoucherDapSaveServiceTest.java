/*
 * Tests the service that copies a master tenant's bill-to-voucher links onto a mirroring voucher
 * as tracker rows. trackers reads a voucher's t_ai_daptracker rows with freverseflag '0' as
 * "billtype:billid:org:booktype:period" strings ordered by bill id. ECSession.registered shows the
 * transaction each save registers. The fah.daptracker.sync.billtype property decides which bill
 * types are copied: with it set to ap_dappay, the ar_daprec voucher 6002 is skipped.
 */
package kd.fi.ai.mservice.service;

import static kd.fi.ai.mservice.service.DapFixture.M1;
import static kd.fi.ai.mservice.service.DapFixture.M2;
import static kd.fi.ai.mservice.service.DapFixture.M3;
import static kd.fi.ai.mservice.service.DapFixture.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.fi.ai.mservice.dtxservice.response.VoucherParam;

class SynVoucherDapSaveServiceTest {
    private static final String S = "ISynVoucherDapSaveService";

    @BeforeEach
    void load() throws Exception {
        DapFixture.load();
    }

    private static List<String> trackers(long voucherId) {
        List<String> rows = new ArrayList<>();
        // Ordering by bill id makes the rows comparable to a fixed expected list.
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("ai"), "select fbilltype, fsourcebillid, forgid, fbooktypeid,"
                + " fperiodid from t_ai_daptracker where fvoucherid = ? and freverseflag = '0' order by fsourcebillid",
                new Object[]{voucherId})) {
            for (Row r : ds) {
                rows.add(r.getString("fbilltype") + ":" + r.getLong("fsourcebillid") + ":" + r.getLong("forgid") + ":"
                        + r.getLong("fbooktypeid") + ":" + r.getLong("fperiodid"));
            }
        }
        return rows;
    }

    @Test
    void copiesTheMasterTenantsLinksToTheMirroringVoucher() {
        System.setProperty("fah.daptracker.sync.billtype", "ap_dappay");
        // Both master links of voucher 6001 are copied with org 11, book type 12 and period 13.
        assertTrue((Boolean) call(S, "syncVoucherDapSave", 6001L));
        assertEquals(Arrays.asList("ap_dappay:" + M1 + ":11:12:13", "ap_dappay:" + M2 + ":11:12:13"), trackers(6001L));
        // The last registered transaction has business type dap_ap_dappay for DapService, and its
        // map holds one entry per copied bill.
        ECSession.Registration last = ECSession.registered().get(ECSession.registered().size() - 1);
        assertEquals(Arrays.asList("dap_ap_dappay", "DapService"), Arrays.asList(last.businessType, last.service));
        assertEquals(2, ((VoucherParam) last.param).getBillVoucherMap().size());

        // With the property cleared and 6001's copied rows removed, the batch save copies 6001's
        // two links again and 6002's ar_daprec link as well.
        System.clearProperty("fah.daptracker.sync.billtype");
        DB.execute(DBRoute.of("ai"), "delete from t_ai_daptracker where fvoucherid = 6001");
        assertTrue((Boolean) call(S, "syncVoucherDapBatchSave", new HashSet<>(Arrays.asList(6001L, 6002L))));
        assertEquals(2, trackers(6001L).size());
        assertTrue(trackers(6002L).contains("ar_daprec:" + M3 + ":11:12:13"));
    }

    @Test
    void copiesNothingForAVoucherOfAnotherBillTypeOrWithoutRelation() {
        System.setProperty("fah.daptracker.sync.billtype", "ap_dappay");
        // With the property set to ap_dappay, voucher 6002 is skipped and keeps its single
        // existing tracker row.
        assertFalse((Boolean) call(S, "syncVoucherDapSave", 6002L));
        assertEquals(1, trackers(6002L).size());
        // Voucher 5001 has no master relation and an empty id set has nothing to copy, so both
        // report false.
        assertFalse((Boolean) call(S, "syncVoucherDapBatchSave", new HashSet<>(Arrays.asList(5001L))));
        assertFalse((Boolean) call(S, "syncVoucherDapBatchSave", new HashSet<Long>()));
    }
}
