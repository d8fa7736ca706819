/*
 * Checks the VLA account services against an H2-backed external system, using one shared set of
 * data. BeforeAll loads three universal journal rows and registers system SYS15, then a second
 * system on the same database. Every test reuses SYS15 and the journal, so each test works with
 * its own account key, VLA15A to VLA15D. The tests cover account registration, initial sync, sync
 * statistics, enabling, table drop, create and clean, refusals for unknown columns, filters and
 * keys, field models with appended fields, and the registered dimension query. Each call returns a
 * FahVLAServiceResult whose resultStatus and msg are asserted.
 */
package kd.fi.v2.fah.vla.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.v2.fah.service.enums.FahServiceResultStatusEnum;
import kd.bos.ext.fi.ai.v2.fah.vla.services.enums.FahVLADataBaseTypeEnum;
import kd.bos.ext.fi.ai.v2.fah.vla.services.enums.FahVLAOperateTypeEnum;
import kd.bos.ext.fi.ai.v2.fah.vla.services.enums.FahVLASyncStatusEnum;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahUniversalJournalRegDimInfo;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVLAExternalSystemInfo;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVLAServiceResult;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVLASyncStatistic;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVlaBaseInfo;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVlaTableField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

class FahVLAServicesTest {

    private static final DBRoute ROUTE = DBRoute.of("fah");

    @BeforeAll
    static void loadUniversalJournalAndRegisterSystem() {
        // BeforeAll runs once for the class, so the journal is cleared and refilled a single time.
        DB.execute(ROUTE, "delete from t_fah_universal_journal", new Object[0]);
        // Each row holds fid, org and debit, and the account is fixed to 7; org 1 has two rows and
        // org 2 one, which the filters below rely on.
        for (Object[] row : new Object[][]{{15001L, 1L, 10}, {15002L, 1L, 20}, {15003L, 2L, 30}}) {
            DB.execute(ROUTE, "insert into t_fah_universal_journal (fid, forg, faccount, fdebitlocal) values (?, ?, 7, ?)", row);
        }
        FahVLAExternalSystemInfo system = new FahVLAExternalSystemInfo();
        system.systemKey = "SYS15";
        system.dbRouterKey = "fah";
        system.databaseType = FahVLADataBaseTypeEnum.H2;
        system.supportTableOperate = "1";
        FahVLAServiceResult result = invoke("FahVLAAccountService", "registerVlaExternalSystem", system);
        assertEquals(FahServiceResultStatusEnum.Success, result.resultStatus, result.msg);
        // Registering the same systemKey again must fail.
        result = invoke("FahVLAAccountService", "registerVlaExternalSystem", system);
        assertEquals(FahServiceResultStatusEnum.Failed, result.resultStatus);
        assertEquals("externalSystemInfo is exists", result.msg);
        // a second system on the same output database reuses its database-system row
        system.systemKey = "SYS15B";
        assertEquals(FahServiceResultStatusEnum.Success, invoke("FahVLAAccountService", "registerVlaExternalSystem", system).resultStatus);
    }

    private static FahVLAServiceResult invoke(String service, String method, Object... args) {
        return (FahVLAServiceResult) DispatchServiceHelper.invokeBizService("fi", "fah", service, method, args);
    }

    private static FahVlaBaseInfo baseInfo(String number) {
        FahVlaBaseInfo info = new FahVlaBaseInfo();
        info.vlaNumber = number;
        info.vlaName = number;
        return info;
    }

    private static long vlaRows(long vlaId, String where) {
        // Counts rows in the account's own table t_fah_vla_<id>, with an optional suffix such as "
        // where ..."; -1 means the count query returned no row.
        return DB.query(ROUTE, "select count(*) from t_fah_vla_" + vlaId + where, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    @Test
    @SuppressWarnings("unchecked")
    void registerSyncEnableAndManageAnAccount() {
        // Only forg = 1 passes the filter, so the sync below copies two of the three journal rows.
        FahVLAServiceResult account = invoke("FahVLAAccountService", "registerVlaAccount", "SYS15", baseInfo("VLA15A"),
                Arrays.asList("forg", "fdebitlocal"), new QFilter[]{new QFilter("forg", "=", 1L)});
        assertEquals(FahServiceResultStatusEnum.Success, account.resultStatus, account.msg);
        assertEquals("VLA15A", account.vlaAccountKey);
        long vlaId = account.vlaAccountId;

        assertEquals(FahServiceResultStatusEnum.Success, invoke("FahVLAAccountService", "doVlaInitialSync", "VLA15A").resultStatus);
        assertEquals(2L, vlaRows(vlaId, ""));
        FahVLAServiceResult<FahVLASyncStatistic> statistic = invoke("FahQueryVLAInfoService", "queryVLASyncStatistic", "VLA15A");
        assertEquals(2L, statistic.resultData.srcDataCount);
        assertEquals(2L, statistic.resultData.vlaDataCount);
        assertEquals(FahVLASyncStatusEnum.Synced, statistic.resultData.newStatus);

        // Once enabled, the account's base info can no longer be modified, as the next call shows.
        assertEquals(FahServiceResultStatusEnum.Success, invoke("FahVLAAccountService", "updateVlaAccountStatus", "VLA15A", true).resultStatus);
        FahVLAServiceResult modify = invoke("FahVLAAccountService", "modifyVlaAccountBaseInfo", "VLA15A", baseInfo("VLA15A"));
        assertEquals(FahServiceResultStatusEnum.Failed, modify.resultStatus);
        assertTrue(modify.msg.contains("已经启用"), modify.msg);

        // Dropping and then recreating the table leaves it empty, as checked next.
        for (FahVLAOperateTypeEnum op : new FahVLAOperateTypeEnum[]{FahVLAOperateTypeEnum.VLA_Drop_Table, FahVLAOperateTypeEnum.VLA_Create_Table}) {
            assertEquals(FahServiceResultStatusEnum.Success, invoke("FahVLAAccountService", "manageVlaAccount", "VLA15A", op).resultStatus);
        }
        assertEquals(0L, vlaRows(vlaId, ""));
        // The results of this sync and of the clean are not asserted; only the empty table and the
        // NotSync status after cleaning are.
        invoke("FahVLAAccountService", "doVlaInitialSync", "VLA15A");
        invoke("FahVLAAccountService", "manageVlaAccount", "VLA15A", FahVLAOperateTypeEnum.VLA_Clean_Table_Data);
        assertEquals(0L, vlaRows(vlaId, ""));
        statistic = invoke("FahQueryVLAInfoService", "queryVLASyncStatistic", "VLA15A");
        assertEquals(FahVLASyncStatusEnum.NotSync, statistic.resultData.newStatus);
    }

    @Test
    void accountOnUnregisteredFieldsOrFiltersOrKeysIsRefused() {
        FahVLAServiceResult result = invoke("FahVLAAccountService", "registerVlaAccount", "SYS15", baseInfo("VLA15B"),
                Collections.singletonList("fnosuchcolumn"), null);
        assertTrue(result.msg.contains("创建分户账数据结构模型失败"), result.msg);
        result = invoke("FahVLAAccountService", "registerVlaAccount", "SYS15", baseInfo("VLA15C"),
                Collections.singletonList("forg"), new QFilter[]{new QFilter("fnosuchcolumn", "=", 1L)});
        assertTrue(result.msg.contains("创建分户账数据过滤条件信息失败"), result.msg);
        result = invoke("FahVLAAccountService", "doVlaInitialSync", "VLA15-UNKNOWN");
        assertEquals(FahServiceResultStatusEnum.Failed, result.resultStatus);
        assertTrue(result.msg.contains("不存在"), result.msg);
    }

    @Test
    void tableFieldsAsModelsRegisterAndAppend() {
        FahVlaTableField org = new FahVlaTableField();
        org.fieldKey = "forg";
        // Service2 takes fields as FahVlaTableField models rather than column names, and only
        // fieldKey is set.
        FahVLAServiceResult result = invoke("FahVLAAccountService2", "registerVlaAccount2", "SYS15", baseInfo("VLA15D"),
                Collections.singletonList(org), null);
        assertEquals(FahServiceResultStatusEnum.Success, result.resultStatus, result.msg);
        FahVlaTableField account = new FahVlaTableField();
        account.fieldKey = "faccount";
        // faccount is added to the account's fields after registration.
        assertEquals(FahServiceResultStatusEnum.Success,
                invoke("FahVLAAccountService2", "modifyVlaTableFields2", "VLA15D", Collections.singletonList(account), 0).resultStatus);
        invoke("FahVLAAccountService2", "doVlaInitialSync", "VLA15D");
        // With no filter all three rows sync, and the where clause checks that both the original
        // and the appended column were filled.
        assertEquals(3L, vlaRows(result.vlaAccountId, " where faccount = 7 and forg is not null"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void registeredDimensionsOfASourceSystem() {
        // The dimensions are the journal columns registered for SYS15, and fid is expected to be
        // left out.
        FahVLAServiceResult<List<FahUniversalJournalRegDimInfo>> result = invoke("FahQueryVLAInfoService", "queryUniversalJournalRegDimInfo", "SYS15");
        assertEquals(FahServiceResultStatusEnum.Success, result.resultStatus);
        List<String> keys = result.resultData.stream().map(dim -> dim.fieldKey).collect(Collectors.toList());
        assertTrue(keys.containsAll(Arrays.asList("forg", "faccount", "fdebitlocal")), keys.toString());
        assertFalse(keys.contains("fid"));
        // An unknown system gives Failed.
        result = invoke("FahQueryVLAInfoService", "queryUniversalJournalRegDimInfo", "SYS15-UNKNOWN");
        assertEquals(FahServiceResultStatusEnum.Failed, result.resultStatus);
    }
}
