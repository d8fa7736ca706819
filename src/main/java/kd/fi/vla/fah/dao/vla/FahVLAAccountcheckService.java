/*
 * Static lookups that run single-value queries through FahVLAAccountServiceDao.queryValue. They
 * answer whether a scheme, database system or ledger model exists, and what its id or enable flag
 * is.
 */
package kd.fi.vla.fah.dao.vla;

/**
 * 分户账注册前后的存在性和状态检查
 */
public class FahVLAAccountcheckService {

    /** 按创建来源系统标识查分户账方案Id，不存在时返回 null */
    public static Long Get_VLAScheme_By_CreateSysKey(String createSysKey) {
        return FahVLAAccountServiceDao.queryValue("select fid from t_fah_vla_scheme where fcreatesrcsys = ?", createSysKey);
    }

    /** 按数据库路由查数据库系统Id，不存在时返回 0 */
    public static long queryBaseDataSysId(String dbRouterKey) {
        Long id = FahVLAAccountServiceDao.queryValue("select fid from t_fah_databasesystem where fdbroutekey = ?", dbRouterKey);
        return id == null ? 0L : id;
    }

    /**
     * True when any model row already has this number, whatever its enable state.
     */
    public static boolean checkVlaModelDupplicate(String vlaNumber) {
        return FahVLAAccountServiceDao.queryValue("select fid from t_fah_vla_model where fnumber = ?", vlaNumber) != null;
    }

    /**
     * False both when no model has the number and when fenable is anything other than the text
     * "1".
     */
    public static boolean queryVlaModelEnable(String vlaKey) {
        return "1".equals(FahVLAAccountServiceDao.queryValue("select fenable from t_fah_vla_model where fnumber = ?", vlaKey));
    }
}
