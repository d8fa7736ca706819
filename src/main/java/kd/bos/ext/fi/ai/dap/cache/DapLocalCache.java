/*
 * Process-wide map from LocalCacheKey to object; get casts to the requested type, returns null
 * when the key is missing and throws ClassCastException on a mismatched type.
 */
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内对象缓存（不序列化）
 */
public class DapLocalCache {
    private static final Map<LocalCacheKey, Object> CACHE = new ConcurrentHashMap<>();

    public static <T> T get(LocalCacheKey key, Class<T> type) {
        return type.cast(CACHE.get(key));
    }

    public static void put(LocalCacheKey key, Object value) {
        // Null means removal because ConcurrentHashMap rejects null values.
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }
}
