/*
 * Gathers the results of several tasks for one book into flat maps that the save step reads.
 * addTaskResult is the only method here that fills them. It merges each task's maps with putAll,
 * so on a repeated key the task added last wins. The deletion list, the two entry-id sets and
 * customKey start empty and are only reachable through their getters.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.ai.DapTracker;

/**
 * 一个账簿下全部任务的结果，由各任务结果汇总而来，供 SaveBookTasksResult 保存
 */
public class BookTasksResult {
    private final Map<String, BizVoucher> newBizVouchers = new HashMap<>();
    private final Map<GLVoucherGroupKey, GLVoucher> glVouchers = new HashMap<>();
    private final Map<String, BizVoucher> histBizVouchers = new HashMap<>();
    private final List<Object> delBizVoucherIds = new ArrayList<>();
    private final Map<Long, DapTracker> dapTrackers = new HashMap<>();
    private final Set<Long> toUpdateBizEntryIDs = new HashSet<>();
    private final Set<Long> savedBizEntryIDs = new HashSet<>();
    private final Map<Long, BizVoucherEntry> bizEntriesMap = new HashMap<>();
    private final Map<Long, Long> bToGEntryIDMap = new HashMap<>();
    private final Map<Long, Set<Long>> gToBEntryIDMap = new HashMap<>();
    private final Map<Object, List<Long>> secondBillId = new HashMap<>();
    private final Map<String, Map<String, Object>> customKey = new HashMap<>();
    private final Map<String, String> bizGroupToGlMap = new HashMap<>();
    private final Map<String, String> glGroupToGlMap = new HashMap<>();

    /**
     * 汇总一个任务的结果：历史业务凭证按临时id平铺，总账凭证的合并键带任务 id 以免不同任务的凭证互相覆盖
     */
    public void addTaskResult(SingleTaskResult taskResult) {
        // Keys are the task's own string keys, so when two tasks share a key only the voucher from
        // the task added last remains.
        newBizVouchers.putAll(taskResult.getNewBizVouchers());
        for (GLVoucher glVoucher : taskResult.getNewGLVouchers().values()) {
            // Re-keys each general-ledger voucher by book, voucher type, period and its temporary
            // guid, with no expand values. Vouchers therefore stay distinct here as long as their
            // guids differ.
            glVouchers.put(new GLVoucherGroupKey(glVoucher.getBookId(), glVoucher.getVchTypeId(), glVoucher.getPeriodId(),
                    glVoucher.getTmpGuid(), null), glVoucher);
            // Maps the guid to itself, so a lookup by a general-ledger voucher's guid yields that
            // same guid.
            glGroupToGlMap.put(glVoucher.getTmpGuid(), glVoucher.getTmpGuid());
        }
        for (List<BizVoucher> hists : taskResult.getHistBizVouchers().values()) {
            for (BizVoucher hist : hists) {
                // Keeps a historical business voucher only when the task's
                // business-to-general-ledger map contains its guid. Others are dropped, and the
                // kept ones are re-keyed by guid, which flattens the per-key lists.
                if (taskResult.getBizGroupToGlMap().containsKey(hist.getTmpGuid())) {
                    histBizVouchers.put(hist.getTmpGuid(), hist);
                }
            }
        }
        dapTrackers.putAll(taskResult.getDapTrackers());
        bizEntriesMap.putAll(taskResult.getBizEntriesMap());
        bToGEntryIDMap.putAll(taskResult.getBToGEntryIDMap());
        gToBEntryIDMap.putAll(taskResult.getGToBEntryIDMap());
        secondBillId.putAll(taskResult.getSecondBillId());
        bizGroupToGlMap.putAll(taskResult.getBizGroupToGlMap());
    }

    public Map<String, BizVoucher> getNewBizVouchers() { return newBizVouchers; }
    public Map<GLVoucherGroupKey, GLVoucher> getGlVouchers() { return glVouchers; }
    public Map<String, BizVoucher> getHistBizVouchers() { return histBizVouchers; }
    public List<Object> getDelBizVoucherIds() { return delBizVoucherIds; }
    public Map<Long, DapTracker> getDapTrackers() { return dapTrackers; }
    public Set<Long> getToUpdateBizEntryIDs() { return toUpdateBizEntryIDs; }
    public Set<Long> getSavedBizEntryIDs() { return savedBizEntryIDs; }
    public Map<Long, BizVoucherEntry> getBizEntriesMap() { return bizEntriesMap; }
    public Map<Long, Long> getBToGEntryIDMap() { return bToGEntryIDMap; }
    public Map<Long, Set<Long>> getGToBEntryIDMap() { return gToBEntryIDMap; }
    public Map<Object, List<Long>> getSecondBillId() { return secondBillId; }
    public Map<String, Map<String, Object>> getCustomKey() { return customKey; }
    public Map<String, String> getBizGroupToGlMap() { return bizGroupToGlMap; }
    public Map<String, String> getGlGroupToGlMap() { return glGroupToGlMap; }
}
