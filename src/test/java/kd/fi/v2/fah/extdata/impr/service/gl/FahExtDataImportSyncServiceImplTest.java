/*
 * Tests the service that records imported external data ids and reports their import status. It is
 * called through DispatchServiceHelper on app fah, with entity number gl_voucher. Registered ids
 * come back grouped under FahExtGLImportServiceImpl.STATUS_IMPORTED. A null or empty id list makes
 * both methods return a Failed result with a check message instead of throwing.
 */
package kd.fi.v2.fah.extdata.impr.service.gl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.ai.v2.fah.dto.FahExtDataImportMServiceParam;
import kd.bos.ext.fi.ai.v2.fah.service.common.FahBaseServiceResult;
import kd.bos.ext.fi.ai.v2.fah.service.enums.FahServiceResultStatusEnum;
import kd.bos.servicehelper.DispatchServiceHelper;

class FahExtDataImportSyncServiceImplTest {

    private static Object invoke(String method, FahExtDataImportMServiceParam param) {
        return DispatchServiceHelper.invokeBizService("fi", "fah", "IFahExtDataImportSyncService", method, param);
    }

    private static FahExtDataImportMServiceParam param(List<Long> dataIds) {
        FahExtDataImportMServiceParam param = new FahExtDataImportMServiceParam();
        param.entityNumber = "gl_voucher";
        param.dataIds = dataIds;
        return param;
    }

    @Test
    @SuppressWarnings("unchecked")
    void registeredIdsAreQueriedUnderTheirStatus() {
        // Registering three ids returns Success with true as its data.
        FahBaseServiceResult<Boolean> reg = (FahBaseServiceResult<Boolean>) invoke("regExtDataImportLog", param(Arrays.asList(1401L, 1402L, 1403L)));
        assertEquals(FahServiceResultStatusEnum.Success, reg.resultStatus);
        assertTrue(reg.resultData);

        FahBaseServiceResult<Map<String, List<Long>>> status = (FahBaseServiceResult<Map<String, List<Long>>>)
                invoke("queryExtDataImportStatus", param(Arrays.asList(1401L, 1402L, 1403L, 1499L)));
        assertEquals(FahServiceResultStatusEnum.Success, status.resultStatus);
        assertEquals(Collections.singletonMap(FahExtGLImportServiceImpl.STATUS_IMPORTED, Arrays.asList(1401L, 1402L, 1403L)),
                status.resultData);
    }

    @Test
    @SuppressWarnings("unchecked")
    void paramWithoutDataIdsFailsWithTheCheckMessage() {
        // A null id list gives Failed, data false, and a message containing the empty-id check
        // text.
        FahBaseServiceResult<Boolean> reg = (FahBaseServiceResult<Boolean>) invoke("regExtDataImportLog", param(null));
        assertEquals(FahServiceResultStatusEnum.Failed, reg.resultStatus);
        assertFalse(reg.resultData);
        assertTrue(reg.msg.contains("数据Id为空"), reg.msg);

        // An empty list fails the same check as a null one.
        FahBaseServiceResult<?> status = (FahBaseServiceResult<?>) invoke("queryExtDataImportStatus", param(Collections.emptyList()));
        assertEquals(FahServiceResultStatusEnum.Failed, status.resultStatus);
        assertTrue(status.msg.contains("数据Id为空"), status.msg);
    }
}
