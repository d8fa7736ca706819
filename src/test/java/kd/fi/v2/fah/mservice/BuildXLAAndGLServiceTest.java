/*
 * Checks the XLA-and-GL build service two ways: through dispatched calls, then directly on the
 * implementation class. The first test reads back what a successful run leaves in the request,
 * request-bill, batch, busy-status and bill event status tables. The second covers an option value
 * of the wrong type and an empty task-group list. Database reads and service dispatch go through
 * the FahDelTestData helpers.
 */
package kd.fi.v2.fah.mservice;

import static kd.fi.v2.fah.mservice.FahDelTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;

import kd.fi.v2.fah.event.mservice.service.BuildXLAAndGLServiceImpl;

class BuildXLAAndGLServiceTest {

    private static final List<Long> BILLS = Arrays.asList(101L, 102L);

    @Test
    void recordsRequestAndProcessesBills() {
        // isTemp is sent here as the quoted string "false"; the second test sends it as a bare
        // boolean and expects a parse failure.
        String result = (String) call("IBuildXLAAndGLService", "buildXLAAndGL", "fahdel_bill", BILLS, "{\"includeTaskGrp\":\"EVENT,XLA\",\"isTemp\":\"false\"}");
        Long requestId = JSON.parseObject(result).getLong("requestId");
        assertNotNull(requestId, result);
        assertFalse(result.contains("errorMsg"), result);
        assertEquals("4", one("select fstatus v from t_fah_request_task where fid = ?", requestId));
        assertEquals("fahdel_bill", one("select fbasedataid v from t_fah_request_task_bill where fid = ?", requestId));
        // One batch entry is expected per bill, so the two bills in BILLS give 2.
        assertEquals(2L, ((Number) one("select count(1) v from t_fah_task_batch_en en inner join t_fah_task_batch b on en.fid = b.fid"
                + " where b.frequestid = ? and en.fsrcbillid in (101,102)", requestId)).longValue());
        assertEquals(0L, ((Number) one("select count(1) v from t_fah_sys_busy_status where fid = ?", requestId)).longValue());
        assertEquals("3", one("select fevtstatus v from t_fah_bill_evt_status where fbilltype = 'fahdel_bill' and fbillid = 102"));
    }

    @Test
    void rejectsBadOptionsAndEmptyTaskGroups() {
        BuildXLAAndGLServiceImpl service = new BuildXLAAndGLServiceImpl();
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> service.buildXLAAndGL("fahdel_bill", BILLS, "{\"includeTaskGrp\":\"EVENT\",\"isTemp\":true}"));
        assertTrue(e.getMessage().startsWith("Error on parse Input Parameter: billType=fahdel_bill"), e.getMessage());
        // An empty includeTaskGrp makes the call return null rather than throw.
        assertNull(service.buildXLAAndGL("fahdel_bill", BILLS, "{\"includeTaskGrp\":\"\"}"));
    }
}
