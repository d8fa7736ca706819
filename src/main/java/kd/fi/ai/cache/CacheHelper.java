/*
 * Hands out one DistributeCache per CacheModule.
 */
package kd.fi.ai.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存工具
 */
public class CacheHelper {

    private static final Map<CacheModule, DistributeCache> CACHES = new ConcurrentHashMap<>();

    public static DistributeCache getDistributeCache(CacheModule module) {
        // computeIfAbsent on a ConcurrentHashMap creates the cache at most once per module, even
        // when first calls run concurrently.
        return CACHES.computeIfAbsent(module, m -> new DistributeCache());
    }
}
