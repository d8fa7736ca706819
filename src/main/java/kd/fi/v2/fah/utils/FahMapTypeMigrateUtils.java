/*
 * Keeps a map from mapping-type number to its header record in ThreadCache under one fixed key.
 * putImportResultCache stores a fresh empty map and discards whatever was stored before.
 * getImportResultCache returns the stored map, creating one first when the key holds nothing, so
 * callers add entries to it directly.
 */
package kd.fi.v2.fah.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.fi.v2.fah.migration.common.BaseDataRecord;

/**
 * 映射类型迁移工具: 导入结果缓存(映射类型编码 -> 表头), 先读入表头时登记, 导入映射值时按编码取表头
 */
public class FahMapTypeMigrateUtils {

    private static final String IMPORT_RESULT_CACHE_KEY = "fah_valmap_typenew_import_result";

    private FahMapTypeMigrateUtils() {
    }

    public static void putImportResultCache() {
        ThreadCache.put(IMPORT_RESULT_CACHE_KEY, new HashMap<String, BaseDataRecord>());
    }

    @SuppressWarnings("unchecked")
    public static Map<String, BaseDataRecord> getImportResultCache() {
        Map<String, BaseDataRecord> cache = (Map<String, BaseDataRecord>) ThreadCache.get(IMPORT_RESULT_CACHE_KEY);
        if (cache == null) {
            putImportResultCache();
            // The map is read back after being put, so the returned instance is the one held in
            // the cache, and entries added to it stay there.
            cache = (Map<String, BaseDataRecord>) ThreadCache.get(IMPORT_RESULT_CACHE_KEY);
        }
        return cache;
    }
}
