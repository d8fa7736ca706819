/*
 * Holds what one generation task produces or needs along the way: its compilers and value helper,
 * the book result it belongs to, and maps of new and historical vouchers, entry links and
 * trackers. The collections are final and created empty, so callers fill them through the getters.
 * BookTasksResult.addTaskResult later copies several of them into the book result.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.ai.DapTracker;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.SetValueHelper;
import kd.fi.ai.mservice.builder.compiler.SourceBillCompiler;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;

/**
 * 单个生成任务的结果
 */
public class SingleTaskResult {
    private TplCompiler tplCompiler;
    private SetValueHelper setValueHelper;
    private SourceBillCompiler sourceBillCompiler;
    /**
     * Points to the book result this task feeds; it stays null until a caller sets it.
     */
    private BookTasksResult bookResult;
    private boolean skipNextAction;
    private final SrcBillIdGetHandle srcBillIdGetHandle = new SrcBillIdGetHandle();
    private final Map<String, SelectedSourceEntity> selectedEntities = new HashMap<>();
    private final Set<Object> srcBillIdsNeedBuild = new HashSet<>();
    /**
     * Holds historical business vouchers as lists under each key. BookTasksResult flattens them by
     * guid and keeps only those whose guid appears in bizGroupToGlMap.
     */
    private final Map<Object, List<BizVoucher>> histBizVouchers = new HashMap<>();
    private final Map<Object, List<Long>> secondBillId = new HashMap<>();
    private final Map<Object, List<Long>> onlygetDataIds = new HashMap<>();
    private final List<String> relationshipSourcebillcol = new ArrayList<>();
    private final Map<Long, DapTracker> dapTrackers = new HashMap<>();
    /**
     * Linked maps keep insertion order, so iterating the new business and general-ledger vouchers
     * visits them in the order they were added.
     */
    private final Map<String, BizVoucher> newBizVouchers = new LinkedHashMap<>();
    private final Map<GLVoucherGroupKey, GLVoucher> newGLVouchers = new LinkedHashMap<>();
    /**
     * Keyed by the GLVoucher object itself. Since GLVoucher declares no equals or hashCode, two
     * vouchers with the same fields are still separate keys.
     */
    private final Map<GLVoucher, Map<GLVoucherEntryGroupKey, GLVoucherEntry>> newGLVchEntryRows = new HashMap<>();
    /**
     * This map holds one id per key, while gToBEntryIDMap holds a set of ids per key, so the
     * latter can point one id at several.
     */
    private final Map<Long, Long> bToGEntryIDMap = new HashMap<>();
    private final Map<Long, Set<Long>> gToBEntryIDMap = new HashMap<>();
    private final Map<Long, BizVoucherEntry> bizEntriesMap = new HashMap<>();
    /**
     * BookTasksResult.addTaskResult reads this map both to filter historical vouchers by guid and
     * to copy it whole into the book result.
     */
    private final Map<String, String> bizGroupToGlMap = new HashMap<>();

    public TplCompiler getTplCompiler() { return tplCompiler; }
    public void setTplCompiler(TplCompiler tplCompiler) { this.tplCompiler = tplCompiler; }
    public SetValueHelper getSetValueHelper() { return setValueHelper; }
    public void setSetValueHelper(SetValueHelper setValueHelper) { this.setValueHelper = setValueHelper; }
    public SourceBillCompiler getSourceBillCompiler() { return sourceBillCompiler; }
    public void setSourceBillCompiler(SourceBillCompiler sourceBillCompiler) { this.sourceBillCompiler = sourceBillCompiler; }
    public BookTasksResult getBookResult() { return bookResult; }
    public void setBookResult(BookTasksResult bookResult) { this.bookResult = bookResult; }
    public boolean isSkipNextAction() { return skipNextAction; }
    public void setSkipNextAction(boolean skipNextAction) { this.skipNextAction = skipNextAction; }
    public SrcBillIdGetHandle getSrcBillIdGetHandle() { return srcBillIdGetHandle; }
    public Map<String, SelectedSourceEntity> getSelectedEntities() { return selectedEntities; }
    public Set<Object> getSrcBillIdsNeedBuild() { return srcBillIdsNeedBuild; }
    public Map<Object, List<BizVoucher>> getHistBizVouchers() { return histBizVouchers; }
    public Map<Object, List<Long>> getSecondBillId() { return secondBillId; }
    public Map<Object, List<Long>> getOnlygetDataIds() { return onlygetDataIds; }
    public List<String> getRelationshipSourcebillcol() { return relationshipSourcebillcol; }
    public Map<Long, DapTracker> getDapTrackers() { return dapTrackers; }
    public Map<String, BizVoucher> getNewBizVouchers() { return newBizVouchers; }
    public Map<GLVoucherGroupKey, GLVoucher> getNewGLVouchers() { return newGLVouchers; }
    public Map<GLVoucher, Map<GLVoucherEntryGroupKey, GLVoucherEntry>> getNewGLVchEntryRows() { return newGLVchEntryRows; }
    public Map<Long, Long> getBToGEntryIDMap() { return bToGEntryIDMap; }
    public Map<Long, Set<Long>> getGToBEntryIDMap() { return gToBEntryIDMap; }
    public Map<Long, BizVoucherEntry> getBizEntriesMap() { return bizEntriesMap; }
    public Map<String, String> getBizGroupToGlMap() { return bizGroupToGlMap; }
}
