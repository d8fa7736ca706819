package kd.fi.v2.fah.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;

/**
 * 映射类型迁移工具: 导入结果缓存(映射类型编码 -> 导入后的id), 先导入表头时登记, 导入映射值时按编码取表头
 */
public class FahMapTypeMigrateUtils {

    private static final String IMPORT_RESULT_CACHE_KEY = "fah_valmap_typenew_import_result";

    private FahMapTypeMigrateUtils() {
    }

    public static void putImportResultCache() {
        ThreadCache.put(IMPORT_RESULT_CACHE_KEY, new HashMap<String, Long>());
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Long> getImportResultCache() {
        Map<String, Long> cache = (Map<String, Long>) ThreadCache.get(IMPORT_RESULT_CACHE_KEY);
        if (cache == null) {
            putImportResultCache();
            cache = (Map<String, Long>) ThreadCache.get(IMPORT_RESULT_CACHE_KEY);
        }
        return cache;
    }
}
