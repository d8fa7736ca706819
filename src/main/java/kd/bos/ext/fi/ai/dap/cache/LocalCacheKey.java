/*
 * Value key for DapLocalCache, built only through getCacheKey; equality compares the prefix and
 * then the parts element by element, so a nested array part matches only the same instance.
 */
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Arrays;
import java.util.Objects;

/**
 * 本地缓存键：前缀加各部分
 */
public class LocalCacheKey {
    private final CacheKeyPrefix prefix;
    private final Object[] parts;

    private LocalCacheKey(CacheKeyPrefix prefix, Object[] parts) {
        this.prefix = prefix;
        this.parts = parts;
    }

    public static LocalCacheKey getCacheKey(CacheKeyPrefix prefix, Object... parts) {
        return new LocalCacheKey(prefix, parts);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalCacheKey && prefix == ((LocalCacheKey) o).prefix && Arrays.equals(parts, ((LocalCacheKey) o).parts);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, keeping the two consistent.
        return Objects.hash(prefix, Arrays.hashCode(parts));
    }
}
