/*
 * Resets a ledger to the NotSync status, either by rebuilding its table through
 * FahVLAModelConfigService or by deleting every row of the existing table. The status is written
 * only after the data step succeeds. A failed rebuild returns false before any status write, and
 * any exception is logged and reported as false.
 */
package kd.fi.vla.fah.services.vla;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.v2.fah.vla.services.enums.FahVLASyncStatusEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.vla.fah.constant.enums.vla.VLARollbackType;
import kd.fi.vla.fah.dao.vla.FahVLAAccountServiceDao;

/**
 * 分户账数据的回滚
 */
public class FahVLAModelDataSyncService {

    private static final Log logger = LogFactory.getLog(FahVLAModelDataSyncService.class);
    private static final FahVLAModelDataSyncService INSTANCE = new FahVLAModelDataSyncService();

    public static FahVLAModelDataSyncService getInstance() {
        return INSTANCE;
    }

    /** 清除分户账数据（或重建分户账表），同步状态回到未同步 */
    public boolean rollbackVlaModel(long vlaId, VLARollbackType rollbackType) {
        try {
            // Every other rollback type, including null, takes the delete branch.
            if (rollbackType == VLARollbackType.ReCreate_Table) {
                if (!FahVLAModelConfigService.getInstance().createVLAModelTable(vlaId, Boolean.TRUE)) {
                    return false;
                }
            } else {
                DBRoute outputRoute = FahVLAAccountServiceDao.getVlaOutputRoute(vlaId);
                String tableName = FahVLAAccountServiceDao.getVlaTableName(vlaId);
                // A missing table is skipped, not created, so this branch still succeeds and marks
                // the ledger NotSync.
                if (DB.exitsTable(outputRoute, tableName)) {
                    DB.execute(outputRoute, "delete from " + tableName, new Object[0]);
                }
            }
            // The message is reset to empty so no earlier count summary stays with the NotSync
            // status.
            FahVLAAccountServiceDao.saveVlaSyncStatus(vlaId, FahVLASyncStatusEnum.NotSync, "");
            return true;
        } catch (Exception e) {
            logger.error("rollbackVlaModel failed, vlaId: " + vlaId, e);
            return false;
        }
    }
}
