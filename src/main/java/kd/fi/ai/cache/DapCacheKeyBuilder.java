/*
 * Builds a pipe-joined key; entity "e", id 5 and org 100 give "e|5|100".
 */
package kd.fi.ai.cache;

public class DapCacheKeyBuilder {
    /** 扩展字段引用的基础资料缓存键 */
    public static String buildExtFieldCacheKey(String entity, Object id, long orgId) {
        return entity + "|" + id + "|" + orgId;
    }
}
