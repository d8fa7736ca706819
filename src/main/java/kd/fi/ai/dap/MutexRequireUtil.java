/*
 * In-process bill locks, kept as "entity#id" strings in a concurrent set; requireMutexBatch takes
 * what it can and batchRelease frees them.
 */
package kd.fi.ai.dap;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 单据互斥锁：同一单据同时只能由一个生成凭证请求处理
 */
public class MutexRequireUtil {
    private static final Set<String> LOCKED = ConcurrentHashMap.newKeySet();

    /**
     * 返回加锁成功的单据id
     */
    public static Set<Long> requireMutexBatch(String entityKey, Set<Long> billIds) {
        Set<Long> locked = new HashSet<>(billIds.size());
        for (Long id : billIds) {
            // Set.add is atomic and returns false for a key already held, so concurrent callers
            // get disjoint ids; asking for {1,2} while 2 is held returns {1}.
            if (LOCKED.add(entityKey + "#" + id)) {
                locked.add(id);
            }
        }
        return locked;
    }

    /**
     * Removes keys no matter who took them, so pass only the set requireMutexBatch returned; null
     * is ignored.
     */
    public static void batchRelease(String entityKey, Set<Long> billIds) {
        if (billIds == null) {
            return;
        }
        for (Long id : billIds) {
            LOCKED.remove(entityKey + "#" + id);
        }
    }
}
