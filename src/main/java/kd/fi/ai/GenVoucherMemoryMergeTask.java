/*
 * Collects the general-ledger vouchers of one voucher-generation request, which may run in several
 * batches, together with the state their final merge needs. Each batch reports its finished bill
 * ids through currTaskToDone, which drives the progress figure. It also hands its vouchers to
 * addCurrTaskVoucher, which numbers their entry rows and pools them. Deferred tracker rows, the
 * entry sort rule and the context text are kept in the same object, and moveMergePoolTo shifts the
 * pool into another instance. The collections are plain HashMap, HashSet and ArrayList with no
 * locking.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;

/**
 * 一次生成凭证请求（可分多批）的内存合并池：批次进度，待最终合并的总账凭证及其分录序号、
 * 暂不保存的 DAP 关系、分录排序规则、跨批次的上下文数据
 */
public class GenVoucherMemoryMergeTask {
    /**
     * The full bill set of the request. Its size is the denominator of the progress figure and
     * also decides isSingleTask. Only the reference is stored, so later changes by the caller show
     * up here.
     */
    private final Set<Long> billIds;
    private final Set<Long> progressTaskHasDone = new HashSet<>();
    private final List<GLVoucher> curr_task_needMergeVoucher = new ArrayList<>();
    /**
     * Holds the next entry sequence number for each voucher id. The numbering method reads it, but
     * only writes to it when told the voucher is saved at once.
     */
    private final Map<Long, Integer> glVoucher_seq_entry = new HashMap<>();
    private final List<DynamicObject> trackersNotToSave = new ArrayList<>();
    /**
     * Holds, for each voucher id, the entry ids already inserted; it is filled through
     * getInsertedEntryIdSet.
     */
    private final Map<Long, Set<Long>> insertedEntryIdMap = new HashMap<>();
    private final Map<String, Map<Long, Set<Long>>> usedRelaBills = new HashMap<>();
    private String mergeCode;
    private String vch_tpl_entry_sort;
    private String buildVchTask_contextData;

    public GenVoucherMemoryMergeTask(String processKey, Set<Long> billIds, String billType) {
        this.billIds = billIds;
    }

    /** 单据数不超过一批、且不按合并码留待合并时，为单批任务，不需最终合并 */
    public boolean isSingleTask() {
        // Example: with a split batch size of 500, 300 bills and no merge code give true. 600
        // bills give false, and so does any non-null merge code.
        return mergeCode == null && billIds.size() <= FahOptimizeControlPanel.getSplitBatchSize();
    }

    /** 合并码：本次生成的待合并凭证留在合并码下，由合并服务合并 */
    public void setMergeCode(String mergeCode) {
        this.mergeCode = mergeCode;
    }

    public String getMergeCode() {
        return mergeCode;
    }

    /** 把待合并的凭证及其分录序号、暂不保存的关系、上下文移到另一个合并池 */
    public void moveMergePoolTo(GenVoucherMemoryMergeTask target) {
        // Lists are appended and maps are put. A voucher id already present in the target
        // therefore has its sequence number and inserted-id set replaced by this pool's values.
        target.curr_task_needMergeVoucher.addAll(curr_task_needMergeVoucher);
        target.glVoucher_seq_entry.putAll(glVoucher_seq_entry);
        target.trackersNotToSave.addAll(trackersNotToSave);
        target.insertedEntryIdMap.putAll(insertedEntryIdMap);
        // The sort rule and context text move over only when this pool holds them; a null here
        // keeps the target's value.
        target.vch_tpl_entry_sort = vch_tpl_entry_sort == null ? target.vch_tpl_entry_sort : vch_tpl_entry_sort;
        target.buildVchTask_contextData = buildVchTask_contextData == null ? target.buildVchTask_contextData : buildVchTask_contextData;
        // Only the two lists are emptied. The sequence map and the inserted-id map remain in this
        // pool as well as in the target.
        curr_task_needMergeVoucher.clear();
        trackersNotToSave.clear();
    }

    /** 已完成单据占比（1-89，最终合并及报告另计） */
    public int getCurr_progress() {
        // Scales the done count to 89 using integer division. For example, 50 of 200 bills gives
        // 50*89/200 = 22, and 1 of 200 gives 0, which is raised to 1. An empty bill set returns 1
        // without dividing.
        return billIds.isEmpty() ? 1 : Math.max(1, progressTaskHasDone.size() * 89 / billIds.size());
    }

    public Set<Long> getProgressTaskHasDone() {
        return progressTaskHasDone;
    }

    /**
     * Ids are kept in a set, so a bill reported in two batches counts once.
     */
    public void currTaskToDone(Set<Long> ids) {
        progressTaskHasDone.addAll(ids);
    }

    /**
     * 非一单一凭证的总账凭证放入合并池，最终合并时统一合并保存；返回需立即保存的凭证（没有）
     */
    public List<GLVoucher> addCurrTaskVoucher(List<GLVoucher> vouchers, ISingleTaskContext taskContext) {
        for (GLVoucher voucher : vouchers) {
            // saveNow is false here, so pooled vouchers get numbered rows but no stored next
            // sequence.
            calculation_voucher_entrySeq_and_entryId(voucher, voucher.getId(), false, null, null);
        }
        curr_task_needMergeVoucher.addAll(vouchers);
        // Every voucher is pooled, so this always returns a new empty list.
        return new ArrayList<>(0);
    }

    /**
     * 分录序号接续该凭证已有的序号，没有分录id的分录取新id；只有立即保存的凭证记下其下一个分录序号
     */
    public void calculation_voucher_entrySeq_and_entryId(IVoucher<?> voucher, long voucherId, boolean saveNow, String dbRouteKey, String table) {
        // Numbering starts from the stored next sequence for this voucher id, or from 1. For
        // example, a stored 4 and three rows give seqs 4, 5 and 6, and with saveNow the map then
        // stores 7.
        int seq = glVoucher_seq_entry.getOrDefault(voucherId, 1);
        for (IVoucherEntry row : voucher.getEntryRows()) {
            row.setSeq(seq++);
            // A row that already has a nonzero entry id keeps it; only a row with 0 gets a fresh
            // id from the t_gl_voucherentry id generator.
            if (row.getEntryId() == 0L) {
                row.setEntryId(DB.genLongId("t_gl_voucherentry"));
            }
        }
        if (saveNow) {
            glVoucher_seq_entry.put(voucherId, seq);
        }
    }

    public int getNeed_mergeVoucher_headerSize() {
        return curr_task_needMergeVoucher.size();
    }

    public List<GLVoucher> getCurr_task_needMergeVoucher() {
        return curr_task_needMergeVoucher;
    }

    public Map<Long, Integer> getGlVoucher_seq_entry() {
        return glVoucher_seq_entry;
    }

    public String getVch_tpl_entry_sort() {
        return vch_tpl_entry_sort;
    }

    public void setVch_tpl_entry_sort(String vch_tpl_entry_sort) {
        this.vch_tpl_entry_sort = vch_tpl_entry_sort;
    }

    public List<DynamicObject> getTrackersNotToSave() {
        return trackersNotToSave;
    }

    /** 各批次暂不保存的 DAP 关系累加，最终合并时保存 */
    public void setTrackersNotToSave(List<DynamicObject> trackers) {
        // This appends to the list rather than replacing it, so trackers from every batch
        // accumulate.
        trackersNotToSave.addAll(trackers);
    }

    public String getBuildVchTask_contextData() {
        return buildVchTask_contextData;
    }

    public void setBuildVchTask_contextData(String buildVchTask_contextData) {
        this.buildVchTask_contextData = buildVchTask_contextData;
    }

    public Map<Long, Set<Long>> getInsertedEntryIdMap() {
        return insertedEntryIdMap;
    }

    public Set<Long> getInsertedEntryIdSet(long voucherId) {
        // On first use it creates and stores an empty set, so the caller can add ids straight into
        // the returned set.
        return insertedEntryIdMap.computeIfAbsent(voucherId, k -> new HashSet<>());
    }

    /** 保存失败而已删除的凭证不再参与合并 */
    public void addNeed_del_gl_id(Set<Long> ids) {
        // Vouchers are matched by id, and ids that are not in the pool are ignored.
        curr_task_needMergeVoucher.removeIf(v -> ids.contains(v.getId()));
    }

    /** 关联单据的锁：单据类型 - 账簿 - 单据id */
    public Map<String, Map<Long, Set<Long>>> getUsedRelaBills() {
        return usedRelaBills;
    }
}
