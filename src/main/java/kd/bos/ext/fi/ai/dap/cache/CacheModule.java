/*
 * Keys for CacheHelper; each constant gets its own DistributeCache.
 */
package kd.bos.ext.fi.ai.dap.cache;

/**
 * 分布式缓存模块
 */
public enum CacheModule {
    GenerateVoucherTaskProcess
}
