/*
 * Tests the statistic board service, which counts rows in t_gl_voucher and t_fah_voucher_if, sums
 * their debit amounts and reports whether a request task exists. The test empties the three tables
 * and checks zero counts and false. It then inserts rows and checks the new totals.
 */
package kd.fi.v2.fah.extdata.impr.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.v2.fah.extsync.models.FahSyncGLVchStatisticBoard;

class SyncGLVchStatisticBoardServiceTest {

    private static FahSyncGLVchStatisticBoard board() {
        return (FahSyncGLVchStatisticBoard) DispatchServiceHelper.invokeBizService("fi", "fah",
            "ISyncGLVchStatisticBoardService", "syncNoticeBoardData");
    }

    @Test
    void countsVouchersAndRequestTasks() {
        DBRoute route = DBRoute.of("fi");
        for (String table : new String[] {"t_gl_voucher", "t_fah_voucher_if", "t_fah_request_task"}) {
            DB.execute(route, "delete from " + table);
        }
        FahSyncGLVchStatisticBoard empty = board();
        assertEquals(0, empty.getGlDatAcount());
        assertEquals(0, empty.getFahDatAcount());
        assertEquals(false, empty.getExistrequesttask());

        DB.execute(route, "insert into t_gl_voucher(fid, fdebitlocamount) values (1, 100.5), (2, 20)");
        // Only the status '1' row (id 11, amount 7) is counted and summed; the status '9' row is
        // left out.
        DB.execute(route, "insert into t_fah_voucher_if(fid, fstatus, fdebitlocamount) values (11, '1', 7), (12, '9', 5)");
        DB.execute(route, "insert into t_fah_request_task(fid) values (21)");
        FahSyncGLVchStatisticBoard board = board();
        assertEquals(2, board.getGlDatAcount());
        // compareTo is used because BigDecimal equals also compares scale, so 120.5 and 120.50
        // would not be equal.
        assertEquals(0, new BigDecimal("120.5").compareTo(board.getGlDebitLocAmount()));
        assertEquals(1, board.getFahDatAcount());
        assertEquals(0, new BigDecimal("7").compareTo(board.getFahdebitlocamount()));
        assertEquals(true, board.getExistrequesttask());
    }
}
