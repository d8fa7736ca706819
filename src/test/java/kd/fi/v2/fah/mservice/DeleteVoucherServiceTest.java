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
        clean("t_fahdel_bill", "t_ai_event", "t_gl_voucher", "t_ai_daptracker", "t_fah_evt_tracker", "t_fah_bill_evt_status");
        for (long id = 201; id <= 204; id++) {
            exec("insert into t_fahdel_bill(fid,fbillno) values(?,?)", id, "V-" + id);
        }
        // 凭证801只含单据201；凭证803含单据203、204
        exec("insert into t_gl_voucher(fid,fbillno) values(801,'GL-801'),(803,'GL-803')");
        exec("insert into t_ai_daptracker(fid,fbilltype,fsourcebillid,fvoucherid,freverseflag) values"
                + "(1201,'fahdel_bill',201,801,'0'),(1203,'fahdel_bill',203,803,'0'),(1204,'fahdel_bill',204,803,'0')");
        // 业务事件301经会计事件库生成了凭证804
        exec("insert into t_ai_event(fid,fbillno,fsrcbilltype) values(301,'EV-301','fahdel_bill')");
        exec("insert into t_fah_evt_tracker(fid,fsrc_billtype,fsrc_billid,fgl_header_id,fstatus,freverseflag) values(1301,'fahdel_bill',301,804,'4','0')");
    }

    @Test
    void deletesVoucherOfBill() {
        Object result = call("IDeleteVoucherService", "deleteVoucher", "fahdel_bill", new HashSet<>(Arrays.asList(201L)), null);
        Long requestId = ((Number) one("select max(fid) v from t_fah_request_task where ftasktype = '8'")).longValue();
        assertEquals(0L, ((Number) one("select count(1) v from t_fah_sys_busy_status where fid = ?", requestId)).longValue());
        assertNull(result);
        assertNull(one("select fid v from t_gl_voucher where fid = 801"));
        assertEquals("4", one("select fstatus v from t_fah_request_task where fid = ?", requestId));
    }

    @Test
    void refusesPartlySelectedVoucherAndUnlicensedEvents() {
        String result = (String) call("IDeleteVoucherService", "deleteVoucher", "fahdel_bill", new HashSet<>(Arrays.asList(203L)), null);
        assertTrue(result.contains("单据“V-203”删除凭证失败：请勾选待删除凭证对应的所有单据，未勾选单据1张。"), result);
        assertEquals(803L, ((Number) one("select fid v from t_gl_voucher where fid = 803")).longValue());

        result = (String) call("IDeleteVoucherService", "deleteVoucher", "ai_event", new HashSet<>(Arrays.asList(301L)), null);
        assertTrue(result.contains("没有“财务+供应链+制造分组”中“会计事件库”应用许可，请联系管理员。"), result);
        assertEquals("4", one("select fstatus v from t_fah_evt_tracker where fid = 1301"));
    }
}
