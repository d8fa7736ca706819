package kd.fi.ai.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 系统参数配置：智能会计系统参数表（t_ai_sysparam），表中没有时取同名 Java 系统属性
 */
public class SysParamConfig {

    public static String get(String key) {
        try (DataSet ds = DB.queryDataSet(SysParamConfig.class.getName(), DBRoute.of("ai"),
                "select fvalue from t_ai_sysparam where fkey = ?", new Object[]{key})) {
            return ds.hasNext() ? ds.next().getString("fvalue") : System.getProperty(key);
        }
    }

    public static String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }
}
