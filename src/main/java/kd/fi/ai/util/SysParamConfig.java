/*
 * Looks up a parameter first in t_ai_sysparam and then in the Java system properties, with an
 * optional default.
 */
package kd.fi.ai.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 智能会计系统参数：取 t_ai_sysparam，未配置时取同名的 Java 系统属性
 */
public class SysParamConfig {

    public static String get(String key) {
        // try-with-resources closes the DataSet even when reading it fails.
        try (DataSet ds = DB.queryDataSet(SysParamConfig.class.getName(), DBRoute.of("ai"),
                "select fvalue from t_ai_sysparam where fkey = ?", new Object[]{key})) {
            // When a row exists, its value is returned even if it is null. The system property is
            // used only when there is no row.
            return ds.hasNext() ? ds.next().getString("fvalue") : System.getProperty(key);
        }
    }

    public static String get(String key, String defValue) {
        String value = get(key);
        // The default applies whenever the lookup ends in null.
        return value == null ? defValue : value;
    }
}
