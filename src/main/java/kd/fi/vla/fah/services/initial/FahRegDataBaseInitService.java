/*
 * Creates the sync status table, keyed by ledger id, in the output database that
 * getSchemeOutputRoute resolves for a scheme. It does so only for external systems; otherwise it
 * returns without touching any database, and the if-not-exists clause lets repeated calls pass.
 */
package kd.fi.vla.fah.services.initial;

import kd.bos.db.DB;
import kd.fi.vla.fah.dao.vla.FahVLAAccountServiceDao;

/**
 * 初始化分户账方案的输出库
 */
public class FahRegDataBaseInitService {

    private static final FahRegDataBaseInitService INSTANCE = new FahRegDataBaseInitService();

    public static FahRegDataBaseInitService getInstance() {
        return INSTANCE;
    }

    /**
     * 在方案的输出库中建立分户账同步状态表
     * @param isExternalSystem 外部系统的输出库由本服务初始化
     */
    public void init_VLA_DataBase(Long schemeId, boolean isExternalSystem) {
        if (!isExternalSystem) {
            return;
        }
        DB.execute(FahVLAAccountServiceDao.getSchemeOutputRoute(schemeId), "create table if not exists t_fah_vla_syncstatus"
                + " (fvlaid bigint primary key, fstatus varchar(10), fmsg varchar(500), fsynctime timestamp)", new Object[0]);
    }
}
