/*
 * Callable that runs a full initial load of one ledger. It optionally creates the missing table,
 * rolls it back, copies the filtered journal rows in a single insert-select, then compares row
 * counts and saves the status. Steps run in that order. A creation or rollback failure returns an
 * error result, while exceptions from the later steps propagate out of call.
 */
package kd.fi.vla.fah.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.v2.fah.vla.services.enums.FahVLASyncStatusEnum;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVLASyncStatistic;
import kd.fi.vla.fah.constant.enums.vla.VLARollbackType;
import kd.fi.vla.fah.dao.vla.FahVLAAccountServiceDao;
import kd.fi.vla.fah.services.common.FahVLAServiceResultImpl;
import kd.fi.vla.fah.services.vla.FahVLAModelConfigService;
import kd.fi.vla.fah.services.vla.FahVLAModelDataSyncService;

/**
 * 分户账初始加载：按回滚方式回滚后，把源通用日记账中符合过滤条件的行载入分户账表，并记录同步状态和差异
 */
public class VLAInitialLoadingTask implements Callable<FahVLAServiceResultImpl> {

    private final long vlaId;
    private final VLARollbackType rollbackType;
    /** 分户账表不存在时是否建表 */
    private final Boolean createTableIfAbsent;

    public VLAInitialLoadingTask(long vlaId, VLARollbackType rollbackType, Boolean createTableIfAbsent) {
        this.vlaId = vlaId;
        this.rollbackType = rollbackType;
        this.createTableIfAbsent = createTableIfAbsent;
    }

    @Override
    public FahVLAServiceResultImpl call() throws Exception {
        DBRoute outputRoute = FahVLAAccountServiceDao.getVlaOutputRoute(vlaId);
        String tableName = FahVLAAccountServiceDao.getVlaTableName(vlaId);
        // The table is created only when the flag is TRUE and the table is absent; a
        // ReCreate_Table rollback rebuilds it in any case.
        if (Boolean.TRUE.equals(createTableIfAbsent) && !DB.exitsTable(outputRoute, tableName)
                && !FahVLAModelConfigService.getInstance().createVLAModelTable(vlaId, Boolean.FALSE)) {
            return new FahVLAServiceResultImpl(true, "createVLAModelTable failed");
        }
        // Rollback runs before the insert so the copy starts from an empty table and rows are not
        // loaded twice.
        if (!FahVLAModelDataSyncService.getInstance().rollbackVlaModel(vlaId, rollbackType)) {
            return new FahVLAServiceResultImpl(true, "rollbackVlaModel failed");
        }
        List<Object> params = new ArrayList<>();
        // buildFilterWhere fills params, which then serve as the bind values of the insert below.
        String where = FahVLAAccountServiceDao.buildFilterWhere(vlaId, params);
        // The same list names both the insert targets and the selected columns, so their order
        // always matches.
        String fields = "fid, " + String.join(", ", FahVLAAccountServiceDao.queryStrucFields(vlaId));
        DB.execute(outputRoute, "insert into " + tableName + " (" + fields + ") select " + fields + " from "
                + FahVLAAccountServiceDao.UNIVERSAL_JOURNAL_TABLE + where, params.toArray());
        FahVLASyncStatistic statistic = FahVLAAccountServiceDao.queryVlaSyncStatistic(vlaId);
        // For example, 120 source rows and 118 ledger rows give a difference of 2 and the
        // Different status; only an exact match gives Synced.
        long difference = statistic.srcDataCount - statistic.vlaDataCount;
        String message = String.format(ResManager.loadKDString("源数据%1$s行，分户账数据%2$s行，差异%3$s行。", "VLAInitialLoadingTask_1", "fi-ai-mservice"),
                statistic.srcDataCount, statistic.vlaDataCount, difference);
        FahVLAAccountServiceDao.saveVlaSyncStatus(vlaId, difference == 0 ? FahVLASyncStatusEnum.Synced : FahVLASyncStatusEnum.Different, message);
        // A Different outcome still returns hasError false, with the counts in the message.
        return new FahVLAServiceResultImpl(false, message);
    }
}
