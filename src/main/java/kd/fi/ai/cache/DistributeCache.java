/*
 * String key-value store for one cache module.
 */
package kd.fi.ai.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 分布式缓存（按模块划分的键值存储）
 */
public class DistributeCache {

    /**
     * ConcurrentHashMap refuses null keys and values, so put, get and remove throw
     * NullPointerException on null.
     */
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
