/*
 * Creates a ledger table in the ledger's output database by copying the shape of the universal
 * journal table, with fid plus the structure-model fields and no rows. It can drop the table
 * first. Any exception is logged and turned into false, so callers check the boolean rather than
 * catch.
 */
package kd.fi.vla.fah.services.vla;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.vla.fah.dao.vla.FahVLAAccountServiceDao;

/**
 * 分户账表的建立
 */
public class FahVLAModelConfigService {

    private static final Log logger = LogFactory.getLog(FahVLAModelConfigService.class);
    private static final FahVLAModelConfigService INSTANCE = new FahVLAModelConfigService();

    public static FahVLAModelConfigService getInstance() {
        return INSTANCE;
    }

    /**
     * 按结构模型的维度字段建立分户账表（列同源通用日记账）
     * @param dropExisting 是否删除已有的分户账表后重建
     */
    public boolean createVLAModelTable(long vlaId, Boolean dropExisting) {
        try {
            DBRoute outputRoute = FahVLAAccountServiceDao.getVlaOutputRoute(vlaId);
            String tableName = FahVLAAccountServiceDao.getVlaTableName(vlaId);
            // A null dropExisting counts as false here.
            if (Boolean.TRUE.equals(dropExisting)) {
                DB.execute(outputRoute, "drop table if exists " + tableName, new Object[0]);
            }
            // Because of if-not-exists, a table kept from before keeps its old columns even if the
            // model's fields have changed since.
            DB.execute(outputRoute, "create table if not exists " + tableName + " as select fid, "
                    + String.join(", ", FahVLAAccountServiceDao.queryStrucFields(vlaId)) + " from "
                    + FahVLAAccountServiceDao.UNIVERSAL_JOURNAL_TABLE + " with no data", new Object[0]);
            return true;
        } catch (Exception e) {
            logger.error("createVLAModelTable failed, vlaId: " + vlaId, e);
            return false;
        }
    }
}
