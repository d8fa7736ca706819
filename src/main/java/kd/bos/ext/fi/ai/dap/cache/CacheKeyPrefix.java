/*
 * Namespaces LocalCacheKey entries so that equal parts under different prefixes never collide.
 */
package kd.bos.ext.fi.ai.dap.cache;

/**
 * 本地缓存键前缀
 */
public enum CacheKeyPrefix {
    ACCOUNT_BOOK_VERSION, GENERATE_VOUCHER_INFO
}
