/*
 * Checks deletion of subledger entries (XLA) per bill. Before each test three bills are reloaded:
 * bill 1 has an event header, an XLA header and a temporary copy of that header; bill 2 has
 * nothing; bill 3 has an XLA header already linked to GL header 900 through the event tracker.
 * Deleting bill 1 marks its rows "9" and writes event status "0". Bills 2 and 3 are refused with
 * one message each and keep their data.
 */
package kd.fi.v2.fah.mservice;

import static kd.fi.v2.fah.mservice.FahDelTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeleteAcctJEServiceTest {

    @BeforeEach
    void load() {
        // The tables are wiped first so each test starts from the same rows, whatever the other
        // test deleted.
        clean("t_fahdel_bill", "t_fah_event_header", "t_fah_ae_headers", "t_fah_ae_headers_tmp", "t_fah_evt_tracker", "t_fah_bill_evt_status");
        for (long id = 1; id <= 3; id++) {
            exec("insert into t_fahdel_bill(fid,fbillno) values(?,?)", id, "B-" + id);
        }
        // 单据1、3有分录；单据3的分录已生成凭证
        exec("insert into t_fah_event_header(fid,fsrc_billtype,fsrc_billid,fstatus) values(11,'fahdel_bill',1,'1'),(13,'fahdel_bill',3,'1')");
        exec("insert into t_fah_ae_headers(fid,fevent_header_id,fsrc_billtype,fsrc_billid,fstatus) values(21,11,'fahdel_bill',1,'1'),(23,13,'fahdel_bill',3,'1')");
        exec("insert into t_fah_ae_headers_tmp(fid,fstatus) values(21,'1')");
        exec("insert into t_fah_evt_tracker(fid,fsrc_billtype,fsrc_billid,fae_header_id,fgl_header_id,fstatus,freverseflag) values(33,'fahdel_bill',3,23,900,'4','0')");
    }

    @Test
    void deletesXlaOfBillsNotPushed() {
        // A null result means no bill was refused.
        Object result = call("IDeleteAcctJEService", "deleteAcctJE", "fahdel_bill", new HashSet<>(Arrays.asList(1L)), null);
        assertNull(result);
        assertEquals("9", one("select fstatus v from t_fah_ae_headers where fid = 21"));
        assertEquals("9", one("select fstatus v from t_fah_ae_headers_tmp where fid = 21"));
        assertEquals("9", one("select fstatus v from t_fah_event_header where fid = 11"));
        // load inserts no status row, so this checks that the service writes one for bill 1.
        assertEquals("0", one("select fevtstatus v from t_fah_bill_evt_status where fbilltype = 'fahdel_bill' and fbillid = 1"));
    }

    @Test
    void refusesBillsWithoutXlaOrWithXlaPushed() {
        String result = (String) call("IDeleteAcctJEService", "deleteAcctJE", "fahdel_bill", new HashSet<>(Arrays.asList(2L, 3L)), null);
        assertTrue(result.contains("单据B-2删除子分类账失败：单据未生成子分类账。"), result);
        assertTrue(result.contains("单据B-3删除子分类账失败：子分类账已生成凭证，请先删除凭证。"), result);
        assertEquals("1", one("select fstatus v from t_fah_ae_headers where fid = 23"));
        assertNull(one("select fevtstatus v from t_fah_bill_evt_status where fbillid = 3"));
    }
}
