package kd.bos.ext.fi.ai.dap.cache;

/**
 * 分布式缓存：一个模块的键值（各请求共享，用于查询、停止生成进度）
 */
public class DistributeCache extends kd.fi.ai.cache.DistributeCache {
}
