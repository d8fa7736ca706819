/*
 * Checks, against the ai database, how the account table reference service treats reconciliation
 * scheme entries. Enable trims each entry's dimension tag and description to the dimensions its
 * account still has and writes an update record; disable restores the entries and removes the
 * record.
 */
package kd.fi.ai.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.servicehelper.DispatchServiceHelper;

class AccountTableRefReconPlanServiceTest {

    private static final DBRoute ROUTE = DBRoute.of("ai");

    /**
     * Returns the tag and description joined by "|", or null when no entry has the id.
     */
    private static String entry(long entryId) {
        return DB.query(ROUTE, "select fmulassistinfo_tag, fmulassistinfodesc from t_ai_reconciliation_schemeentry where fentryid = ?",
            new Object[] {entryId}, rs -> rs.next() ? rs.getString(1) + "|" + rs.getString(2) : null);
    }

    /**
     * Counts the update records written while dimensions are removed.
     */
    private static int records() {
        return DB.query(ROUTE, "select count(1) from t_bd_asstacttype_update", rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    void enableDropsLostDimensionsAndDisableRestoresThem() {
        DB.execute(ROUTE, "insert into t_bd_asstacttype(fid, fnumber) values (5, 'A01'), (7, 'B02')");
        DB.execute(ROUTE, "insert into t_bd_accountview(fid, fnumber) values (200, '1001'), (201, '1002')");
        // Account 200 carries only dimension 5, while account 201 carries both 5 and 7.
        DB.execute(ROUTE, "insert into t_bd_accountviewentry(fentryid, fid, fseq, fasstactitemid) values (2001, 200, 1, 5), (2002, 201, 1, 5), (2003, 201, 2, 7)");
        DB.execute(ROUTE, "insert into t_ai_reconciliation_scheme(fid, fcreateorgid, faccounttable) values (300, 10, 1)");
        // Both entries with dimensions start with the tag for dimensions 5 and 7 and the
        // description "A01,x;B02,y".
        String tag = "[\"{\\\"assistId\\\":5}\",\"{\\\"assistId\\\":7}\"]";
        DB.execute(ROUTE, "insert into t_ai_reconciliation_schemeentry(fentryid, fid, fseq, ftab1_accountid, fmulassistinfo_tag, fmulassistinfodesc)"
            + " values (3001, 300, 1, 200, ?, 'A01,x;B02,y'), (3002, 300, 2, 201, ?, 'A01,x;B02,y'), (3003, 300, 3, 200, null, null)", new Object[] {tag, tag});

        AccountTableRef ref = new AccountTableRef();
        ref.setOldAccountTableId(1L);
        ref.setNewAccountTableId(1L);
        // Each account maps to itself, so only the dimension check decides what changes.
        ref.getAccountRef().getOldAndNewAccountRef().put(200L, 200L);
        ref.getAccountRef().getOldAndNewAccountRef().put(201L, 201L);

        DispatchServiceHelper.invokeBizService("fi", "ai", "IAccountTableRefService", "enable", 10L, new Date(), ref);
        // Entry 3001 on account 200 loses dimension 7, with B02 cut from both the tag and the
        // description.
        assertEquals("[\"{\\\"assistId\\\":5}\"]|A01,x;", entry(3001));
        // an account that keeps every dimension leaves its entry alone and writes no record
        // nor does an entry without dimensions (3003)
        assertEquals(tag + "|A01,x;B02,y", entry(3002));
        assertEquals(1, records());

        DispatchServiceHelper.invokeBizService("fi", "ai", "IAccountTableRefService", "disable", 10L, new Date(), ref);
        // Disable puts back the full tag and description of 3001 and leaves no update record.
        assertEquals(tag + "|A01,x;B02,y", entry(3001));
        assertEquals(0, records());
    }
}
