/*
 * Keeps one DistributeCache per CacheModule for the process; computeIfAbsent creates it atomically
 * on the first request, so concurrent callers share one instance.
 */
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按模块取分布式缓存
 */
public class CacheHelper {
    private static final Map<CacheModule, DistributeCache> CACHES = new ConcurrentHashMap<>();

    public static DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, m -> new DistributeCache());
    }
}
