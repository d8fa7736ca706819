/*
 * Holds pending general-ledger vouchers in a pool inside this process, keyed by bill entity and
 * merge code, and later merges them in one pass. park moves one generation's merge pool into the
 * pooled task. mergeGLVouchers takes that task out and passes its vouchers, sort order, trackers,
 * entry sequence and context data to MergeGLVoucherServiceUtil. A key must be parked before it is
 * merged, and it can be merged only once because the merge removes it.
 */
package kd.fi.ai.mservice.service;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.ai.GenVoucherMemoryMergeTask;

/**
 * 按合并码合并总账凭证：带合并码的生成把待合并的凭证留在合并码下（本进程内），合并时一并合并保存
 */
public class MergeGLVoucherImpl {
    /**
     * A ConcurrentHashMap lets threads park and merge at the same time. The contents live only in
     * this JVM.
     */
    private static final Map<String, GenVoucherMemoryMergeTask> POOL = new ConcurrentHashMap<>();

    private static String key(String mergeCode, String billEntityKey) {
        // For example, entity "bill" with code "M1" gives the key "bill|M1".
        return billEntityKey + "|" + mergeCode;
    }

    /** 把一次生成的待合并凭证留在合并码下 */
    static void park(String mergeCode, String billEntityKey, GenVoucherMemoryMergeTask gvMemory) {
        // computeIfAbsent creates the task, named by the key, on the first park. Later parks under
        // the same key add to that same task.
        gvMemory.moveMergePoolTo(POOL.computeIfAbsent(key(mergeCode, billEntityKey),
                k -> new GenVoucherMemoryMergeTask(k, new HashSet<>(), billEntityKey)));
    }

    /** 合并合并码下留存的凭证；没有留存的凭证时返回 null */
    public String mergeGLVouchers(String mergeCode, String billEntityKey) {
        // remove takes the task out atomically, so of two concurrent merges on one key only one
        // gets it and the other returns null.
        GenVoucherMemoryMergeTask pooled = POOL.remove(key(mergeCode, billEntityKey));
        if (pooled == null) {
            return null;
        }
        return MergeGLVoucherServiceUtil.mergeGLVouchers(pooled.getCurr_task_needMergeVoucher(), billEntityKey, pooled.getVch_tpl_entry_sort(),
                pooled.getTrackersNotToSave(), pooled.getGlVoucher_seq_entry(), pooled.getBuildVchTask_contextData(), pooled.getInsertedEntryIdMap());
    }
}
