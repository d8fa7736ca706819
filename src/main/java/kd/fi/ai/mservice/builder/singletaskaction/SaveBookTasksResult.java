/*
 * Persists the results of one account book's voucher generation: the business vouchers and
 * general-ledger vouchers built earlier, then the tracker rows that link each source bill to its
 * GL voucher. DoAction drives the flow. It totals, sorts, numbers and identifies the vouchers,
 * then splits GL vouchers into standalone ones and ones handed to the merge pool in
 * GenVoucherMemoryMergeTask. Inside one new transaction it saves GL vouchers, keeps only the
 * business vouchers whose GL voucher survived, saves those, writes reports and trackers, and
 * registers the distributed write-back. Fields carry state between steps: needChangeNum feeds
 * voucher numbers forward, and writeBackMap collects the write-back sets. In pre-build mode
 * the whole transaction is rolled back at the end.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.ai.DapTracker;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.MidleBizVoucher;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.VoucherOnlineDocument;
import kd.fi.ai.dap.DapBillnoUtil;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.dap.DapWriteAndBlackOpSetUtil;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.context.ContextData;
import kd.fi.ai.mservice.builder.factory.EntrySortFactory;
import kd.fi.ai.mservice.builder.factory.IVoucherEntrySort;
import kd.fi.ai.mservice.builder.factory.IVoucherSort;
import kd.fi.ai.mservice.builder.factory.VchSortFactory;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.builder.plugin.VchPlugProxy;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.mservice.dtxservice.response.VoucherParam;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.ai.util.TccUtil;
import kd.fi.ai.util.VoucherCashFlowUtils;
import kd.fi.ai.util.VoucherSaveHelper;
import kd.fi.bd.service.budgetaccounting.BudgetAccountingService;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 保存账簿生成下的全部业务凭证、总账凭证
 */
public class SaveBookTasksResult extends AbstractSingleTaskAction {

    /**
     * Filled only by saveDapTracker as bill entity number → source bill id → Voucher (GL voucher
     * id and number). DoAction reads it afterwards to register one DapService write-back per
     * entity. A later call for the same entity replaces that entity's inner map rather than
     * merging into it.
     */
    private Map<String, Map<Long, Voucher>> writeBackMap = new HashMap<>(); // 存放业务单据反写用的DAP关系，支持多关联单据
    /**
     * GL voucher id → bill number read back from the database after submit. BuildSuccessReport
     * fills it, and changeVoucherNumber copies the values into glVoucherNoMap, so trackers and
     * write-back carry the number the voucher holds after submit.
     */
    private Map<Long, String> needChangeNum = new HashMap<>(16);

    private static final Log logger = LogFactory.getLog(SaveBookTasksResult.class);

    /**
     * Set from the task context at the start of DoAction. handleOperation and the save paths read
     * it, so they rely on DoAction having run that assignment first.
     */
    private boolean isPreBuild = false;

    /**
     * Read once per instance. Only the text "true", in any case, turns on all-save mode, where
     * submit-flagged vouchers are also saved before being submitted; any other value, including
     * the default, sends submit-flagged vouchers straight to submit.
     */
    private String voucherAllSave = SysParamConfig.get("VoucherAllSave", "false");

    /**
     * 构造
     *
     * @param taskContext 单个任务运行中的上下文信息
     */
    public SaveBookTasksResult(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();

        // Must be captured before any numbering or saving, because it selects fake numbers, skips
        // deletions and tracker saving, and makes the outer transaction roll back.
        isPreBuild = taskContext.isPreBuild();

        WriteInfoLog(ResManager.loadKDString("保存账簿下生成的全部业务凭证、总账凭证", "SaveBookTasksResult_0", "fi-ai-mservice", new Object[0]));

        // 保存业务凭证、总账凭证
        Map<Long, String> glVoucherNoMap = new HashMap<>();
        List<IVoucher<?>> bizVouchers = new ArrayList<>();
        // New business vouchers are widened to IVoucher so the same sort, id and number helpers
        // serve both voucher kinds. This list is later pruned to the vouchers whose GL voucher was
        // saved or held for merging.
        Collection<BizVoucher> newBizVouchers = taskResult.getBookResult().getNewBizVouchers().values(); // 新的业务凭证列表 
        bizVouchers.addAll(newBizVouchers);

        List<IVoucher<?>> glVouchers = new ArrayList<>();
        glVouchers.addAll(taskResult.getBookResult().getGlVouchers().values()); // 总账凭证 未处理
        // Header totals are the sums of the entries' local debit and local credit. For example,
        // entries 100/0 and 0/100 give debit 100 and credit 100. A voucher with no entries keeps
        // its existing totals.
        calcGLVoucherHeadAmt(glVouchers);

        // 将业务凭证与总账凭证根据固定排序、自定义排序进行排序，与凭证模板设置的排序保持一致，规则为先总账凭证新排序，在根据新排序设置对业务凭证排序
        sortVoucherData(bizVouchers, glVouchers);

        // 设置凭证ID
        MainEntityType glMainEntityType = SourceBillHelper.getMainEntityType("gl_voucher"); // 总账数据库实体类型
        String dbRouteKey = glMainEntityType.getDBRouteKey(); // 总账数据库
        // Ids are drawn before numbering because setFakeNumber and the fallback branch of
        // SetVoucherBillNo turn the id itself into the number.
        SetVoucherId(dbRouteKey, bizVouchers, "T_AI_BizVoucher"); // 设置业务凭证ID（总账）
        // Only assigns a 1-based sequence to each voucher's entries in their current order, so it
        // must run after sortVoucherData has ordered them.
        SetVoucherEntryId(dbRouteKey, bizVouchers, "T_AI_BizVoucherEntry"); // 业务凭证分录序号
        // GL voucher ids must exist before the split below, because the per-voucher entry id
        // calculation and the later success matching both key on getId().
        VchPlugProxy.setVoucherId(glVouchers, taskContext, taskResult);

        // Single-union vouchers are saved as built; every other union type goes to the merge pool,
        // where it may be combined with vouchers from other tasks.
        List<IVoucher<?>> noMergeVouchers = glVouchers.stream().filter(glv -> GLVoucherUnionType.Single == ((GLVoucher) glv).getUnionType()).collect(Collectors.toList()); // 非合并凭证
        List<GLVoucher> mergeVouchers = glVouchers.stream().filter(glv -> GLVoucherUnionType.Single != ((GLVoucher) glv).getUnionType()).map(item -> (GLVoucher) item).collect(Collectors.toList()); // 待合并凭证
        // When the merge task is a single task, nothing can be merged with other tasks. All
        // vouchers are treated as standalone, and clearing mergeVouchers makes the mergePreProcess
        // branch below skip.
        if (taskContext.getGenVoucherMemoryMergeTask().isSingleTask()) {
            noMergeVouchers.addAll(mergeVouchers);
            mergeVouchers.clear();
        }

        // 生成凭证的分录序号和分录id
        for (IVoucher<?> gv : noMergeVouchers) {
            // Entry sequence numbers and entry ids are computed here only for standalone vouchers;
            // vouchers still in mergeVouchers are not touched at this point.
            taskContext.getGenVoucherMemoryMergeTask().calculation_voucher_entrySeq_and_entryId(gv, gv.getId(), true, dbRouteKey, "t_gl_voucher");
        }
        // 清除现金流量、辅助核算
        Map<String, Set<Long>> dataMap = new HashMap<>(4);
        boolean isClearBizEntry = FahOptimizeControlPanel.isBizVchEntryWriteGlVchEntryId();
        // clearCashFlowAndSupData collects, per category, the ids whose cash-flow and auxiliary
        // data must be cleared into dataMap. clearMainNSupItem consumes that map, but only when
        // the biz-entry write flag is on.
        noMergeVouchers.stream().map(item -> ((GLVoucher) item)).forEach(f -> VoucherCashFlowUtils.clearCashFlowAndSupData(f, this.context, this.taskContext.getShowInfo(), this.taskResult.getBookResult(), dataMap, isClearBizEntry));
        String billType = this.taskContext.getSourceBill().getEntityNumber();
        // These sharding hints limit t_ai_bizvoucher access to this source bill type and the
        // book's selected booking-date range. They are reused both for the clearing step and for
        // UpdateGLVoucherId.
        HintCondition hintBillType = new HintCondition("fsourcebill", FilterType.eq, billType);
        HintCondition hintDateMax = new HintCondition("Fbookeddate", FilterType.le, this.taskContext.getBookInfo().getSelectDateEnd());
        HintCondition hintDateMin = new HintCondition("Fbookeddate", FilterType.ge, this.taskContext.getBookInfo().getSelectDateStart());
        if (isClearBizEntry) {
            clearMainNSupItem(dataMap, hintBillType, hintDateMax, hintDateMin);
        }
        // 获取需要保存的凭证
        List<IVoucher<?>> toSaveVouchers = new ArrayList<>(noMergeVouchers.size());
        // 一次性保存开关开启, 全部保存
        if ("true".equalsIgnoreCase(voucherAllSave)) {
            // The list chosen here decides which GL vouchers receive a bill number through
            // setGlvoucherBillNo. Merge-pool vouchers are never included.
            toSaveVouchers.addAll(noMergeVouchers);
        } else {
            // Outside all-save mode, submit-flagged vouchers are left out of the number request.
            toSaveVouchers = noMergeVouchers.stream().filter(item -> !item.getIssubmit()).collect(Collectors.toList());
        }
        // 预生成不进行单据编号
        if (isPreBuild) {
            // In pre-build mode, each voucher's id string becomes its number, for example id
            // 123456 gives number "123456", so no bill-number request is made. Merge-pool vouchers
            // get no number here.
            setFakeNumber(bizVouchers, noMergeVouchers);
        } else {
            // 编号申请
            SetVoucherBillNo(bizVouchers);
            // The request is skipped when every standalone voucher was filtered out or none exist.
            if (toSaveVouchers != null && toSaveVouchers.size() > 0) {
                VchPlugProxy.setGlvoucherBillNo(toSaveVouchers, new ArrayList<>(), this.taskContext);
            }
        }

        UpdateAccountBalance(taskResult.getBookResult().getGlVouchers().values());

        // 历史凭证
        Collection<BizVoucher> hisBizVouchers = taskResult.getBookResult().getHistBizVouchers().values(); // 历史凭证 未处理

        IDataEntityType bizVoucherType = OrmUtils.getDataEntityType(BizVoucher.class);

        boolean saveOperation = true; // 凭证保存操作是否触发保存操作，默认使用保存操作

        // The session is created up front so that both failure handlers can roll it back. It is
        // begun only after trackers are saved, when something was saved, outside pre-build, and
        // with distributed transactions enabled.
        ECSession ecSession = DtxFactory.createEC("generate_voucher");
        ecSession.setDbRoute(DBRoute.of("ai"));

        // Ids of GL vouchers that saved successfully in this call. Business vouchers, trackers and
        // the write-back registration are all filtered against this list.
        List<Object> currSaveSuccessIds = new ArrayList<>(); // 依次调用保存接口保存凭证，当前单据能够保存凭证ids
        // This cache is keyed by the task's success-id cache key, so the information accumulates
        // across the tasks of one batch. A missing entry starts as an empty map, and the map is
        // always written back further down, including in pre-build mode.
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GENERATE_VOUCHER_INFO, taskContext.getcurr_succIds_cacheKey());
        // 本批次成功生成凭证的缓存信息
        Map<String, List<Object>> cacheMapData = DapLocalCache.get(cacheKey, Map.class);
        cacheMapData = cacheMapData == null ? new HashMap<>() : cacheMapData;
        // 新开事务保存总账、业务凭证
        try (TXHandle h = TX.requiresNew()) {
            // Everything below runs in a transaction independent of the caller: GL vouchers,
            // business vouchers and trackers commit or roll back together. Pre-build marks it for
            // rollback at the end, so only its separately committed report survives.
            try {
                // Stale business vouchers are deleted only for a single-DAP bill and outside
                // pre-build.
                if (!taskContext.getSourceBill().isMultiDap()) {
                    if (taskResult.getBookResult().getDelBizVoucherIds().size() > 0 && !isPreBuild) { // 删除历史脏的业务凭证
                        DeleteServiceHelper.delete(bizVoucherType, taskResult.getBookResult().getDelBizVoucherIds().toArray());
                    }
                }
                // Receives the ids of merge vouchers that the merge task kept in its pool. They
                // count as successes for keeping business vouchers, but their trackers are held
                // back instead of saved.
                List<Object> currNotNeedSaveIds = new ArrayList<>();

                // 保存凭证
                if (glVouchers.size() > 0) {
                    // Numbers are recorded before saving, for use as the voucher number in tracker
                    // write-back. changeVoucherNumber may later replace them with the number
                    // assigned on submit.
                    for (IVoucher<?> voucher : glVouchers) { // 记录总账凭证号
                        glVoucherNoMap.put(voucher.getId(), voucher.getNumber());
                    }
                    if (mergeVouchers.size() > 0) { // 包含合并凭证
                        // Must run before the standalone save, because it appends the vouchers
                        // released from the merge pool to noMergeVouchers so they are saved in the
                        // same pass.
                        mergePreProcess(noMergeVouchers, mergeVouchers, currNotNeedSaveIds);
                    }
                    if (noMergeVouchers.size() > 0) { // 包含非合并凭证
                        // TX.required joins the outer transaction, so markRollback on a failure
                        // here dooms the whole outer unit of work, not just this save.
                        try (TXHandle x = TX.required()) {
                            try {
                                if (saveOperation) {
                                    List<Object> savedIds = handleOperation(noMergeVouchers);
                                    if (!isPreBuild) {
                                        // handleOperation leaves the vouchers it saved in
                                        // ThreadCache. They are moved into the batch cache,
                                        // together with this task context, and then removed so the
                                        // thread does not keep stale data.
                                        List<Object> tempVouchers = (List<Object>) ThreadCache.get("SavedTempVoucher");
                                        if (tempVouchers != null) {
                                            cacheMapData.put("SavedTempVoucher", tempVouchers);
                                            cacheMapData.put("TaskContext", Collections.singletonList(taskContext));
                                            ThreadCache.remove("SavedTempVoucher");
                                        }
                                    }
                                    currSaveSuccessIds.addAll(savedIds);
                                } else {
                                    Object[] data = VchPlugProxy.saveGlvoucher(noMergeVouchers, taskContext);
                                    for (Object o : data) {
                                        GLVoucher v = (GLVoucher) o;
                                        currSaveSuccessIds.add(v.getId());
                                    }
                                }
                            } catch (Throwable e) {
                                logger.error("#handleOperation#调用保存失败");
                                logger.error(e);
                                x.markRollback();
                                throw e;
                            }
                        }
                    }

                    // Both new and historical business vouchers whose GL voucher was saved or
                    // pooled go to the success report. The others get GL id 0, which marks them as
                    // unlinked for the rest of this method and for UpdateGLVoucherId.
                    List<BizVoucher> succs = new ArrayList<>();
                    for (BizVoucher v : newBizVouchers) {
                        if (currSaveSuccessIds.contains(v.getGlVoucherId()) || currNotNeedSaveIds.contains(v.getGlVoucherId())) {
                            succs.add(v);
                        } else {
                            v.setGlVoucherId(0);
                        }
                    }
                    for (BizVoucher v : hisBizVouchers) {
                        if (currSaveSuccessIds.contains(v.getGlVoucherId()) || currNotNeedSaveIds.contains(v.getGlVoucherId())) {
                            succs.add(v);
                        } else {
                            v.setGlVoucherId(0);
                        }
                    }
                    BuildSuccessReport(succs);

                    // The same test prunes the list that will be persisted. Historical vouchers
                    // are not in this list; they are updated separately by UpdateGLVoucherId.
                    Iterator<?> bizIt = bizVouchers.iterator();
                    while (bizIt.hasNext()) {
                        BizVoucher bizv = (BizVoucher) bizIt.next();
                        if (!currSaveSuccessIds.contains(bizv.getGlVoucherId()) && !currNotNeedSaveIds.contains(bizv.getGlVoucherId())) {
                            bizIt.remove();
                        }
                    }
                } else {
                    // Without GL vouchers, no business voucher has anything to link to, so none
                    // are saved.
                    bizVouchers.clear(); // 无总账凭证时，无生成的业务凭证
                }

                int bizVchSize = bizVouchers.size();

                Object[] savedBizVouchers = null;
                // Evaluated once, because it both adds the middle-table insert and suppresses
                // saveAndCheckBizVoucher below.
                boolean isNeedInsetMidleTable = isNeedInsetMidleTable();
                if (!isPreBuild) {
                    // Business vouchers join the outer transaction. A failure marks the whole
                    // transaction for rollback and rethrows, so the GL vouchers saved above are
                    // undone as well.
                    try (TXHandle tx = TX.required()) {
                        try {
                            // 保存业务凭证
                            if (bizVchSize > 0) {
                                if (isNeedInsetMidleTable) {
                                    saveMiddleVoucher(bizVouchers, bizVchSize);
                                }
                                // Above 2000 vouchers the save is chunked. For example, 4500
                                // vouchers are saved as 2000, 2000 and 500, and every chunk's
                                // saved objects are returned. At or below 2000, the totals are
                                // computed here and one save call is made.
                                if (bizVchSize > 2000) {
                                    savedBizVouchers = batchSaveBizVoucher(bizVouchers, bizVchSize);
                                } else {
                                    calcBizVoucherHeadAmt(bizVouchers);
                                    savedBizVouchers = SaveServiceHelper.save(bizVouchers.stream().map(bv -> bv.toDynamicObjectVoucher(taskContext)).collect(Collectors.toList()).toArray(new DynamicObject[0]));
                                }
                            }
                        } catch (Throwable e) {
                            logger.error("#保存业务凭证逻辑失败");
                            logger.error(e);
                            tx.markRollback();
                            throw e;
                        }
                    }

                    // 执行业务凭证保存操作并校验，失败时删除对应凭证
                    if (taskContext.getTemplate().isBuildbizvoucher() && !isNeedInsetMidleTable) {
                        // Runs the save operation on the persisted business vouchers. For each
                        // failure it deletes both that voucher and its GL voucher, and removes the
                        // GL id from currSaveSuccessIds and currNotNeedSaveIds in place, before
                        // trackers are built from those lists.
                        saveAndCheckBizVoucher(bizVouchers, currSaveSuccessIds, currNotNeedSaveIds, savedBizVouchers);
                    }

                    // 更新已生成的业务凭证的总账凭证信息
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ai_bizvoucher",
                        new HintCondition[] {hintBillType, hintDateMin, hintDateMax}).prepareShardingIndex()) {
                        // Runs under the same bill-type and date sharding hints as the clearing
                        // step; the hint context closes when this block ends.
                        UpdateGLVoucherId();
                    }
                }
                // 删除总账凭证分录上的指标分录和核算项主字段等信息
                if (isClearBizEntry) {
                    // Must follow the business voucher save. It writes the GL entry ids onto the
                    // saved business entries, then empties the entry-mapping collections held in
                    // the book result.
                    clearEntries();
                }
                if (isPreBuild) { // 若为预生成，在新事务中保存报告，失败时忽略
                    // In pre-build mode the report is saved in its own new transaction, so it
                    // survives the outer rollback at the end. Its failure is deliberately ignored.
                    try (TXHandle hx = TX.requiresNew()) {
                        // 保存错误信息以及成功信息
                        context.getReporter().SaveReoprt(dbRouteKey);
                    } catch (Exception e) { // 无影响
                    }
                } else {
                    // 保存错误信息以及成功信息
                    context.getReporter().SaveReoprt(dbRouteKey);
                }

                String logMessage = ResManager.loadKDString("业务凭证保存完毕，共保存{0}张业务凭证", "SaveBookTasksResult_1", "fi-ai-mservice", new Object[0]);
                // The localized pattern contains {0}, which MessageFormat fills with the count.
                // bizVchSize was taken before saveAndCheckBizVoucher removed any failed vouchers.
                logMessage = MessageFormat.format(logMessage, new Object[] {bizVchSize});
                WriteInfoLog(logMessage);

                logMessage = ResManager.loadKDString("总账凭证保存完毕，共保存{0}张总账凭证", "SaveBookTasksResult_2", "fi-ai-mservice", new Object[0]);
                logMessage = MessageFormat.format(logMessage, new Object[] {glVouchers.size()});
                WriteInfoLog(logMessage);

                // 预生成不会保存dap关系
                if (!isPreBuild && (currSaveSuccessIds.size() > 0 || currNotNeedSaveIds.size() > 0)) { // 保存dap关系 	
                    // Runs before the trackers are built, so the write-back voucher numbers
                    // reflect submitted numbers. Held merge ids also reach saveDapTracker, which
                    // uses currNotNeedSaveIds to park their trackers instead of saving them.
                    changeVoucherNumber(glVoucherNoMap);
                    List<Object> allIds = new ArrayList<>(currSaveSuccessIds.size());
                    allIds.addAll(currSaveSuccessIds);
                    allIds.addAll(currNotNeedSaveIds);
                    saveDapTracker(glVoucherNoMap, allIds, bizVouchers, currNotNeedSaveIds, cacheMapData);
                }
                // Written back unconditionally, so the batch cache keeps entries added by earlier
                // tasks even when this task saved nothing.
                DapLocalCache.put(cacheKey, cacheMapData);
                // Ids that were only held for merging do not trigger registration. A failure to
                // begin becomes a KDException, which the outer catch routes to otherException for
                // rollback.
                if (currSaveSuccessIds.size() > 0 && !isPreBuild && TccUtil.isDtxEnable()) { // 注册DAP反写分布式事务
                    try {
                        ecSession.begin(true);
                    } catch (Exception e) {
                        logger.error("tcc begin error.");
                        throw new KDException(BosErrorCode.systemError, "tcc begin error.", e);
                    }
                    try {
                        for (Map.Entry<String, Map<Long, Voucher>> entry : writeBackMap.entrySet()) {
                            String billEntity = entry.getKey();
                            Map<Long, Voucher> voucherMap = entry.getValue();

                            // Before registering, the re-operation marker is added to each voucher
                            // map. Each entity then gets its own business type, "dap_" plus the
                            // entity number, and its source bill ids as strings, so the write-back
                            // can be tracked per bill.
                            DapWriteAndBlackOpSetUtil.insertReOperToMap(voucherMap, taskContext.getReOper());
                            VoucherParam voucherParam = new VoucherParam();
                            voucherParam.setBillEntityNumber(billEntity);
                            voucherParam.setBillVoucherMap(voucherMap);
                            voucherParam.setVoucherOperation(VoucherOperation.Create);
                            List<String> bizIds = voucherMap.keySet().stream().map(String::valueOf).collect(Collectors.toList());
                            ecSession.setBusinessType("dap_" + billEntity);
                            ecSession.setBusinessInfo(bizIds);
                            logger.info("#" + billEntity + "#调用DAP反写插件开始，非财务库单据，新开启一个事务");
                            ecSession.register("fi", "ai", "DapService", voucherParam);
                        }
                    } catch (Exception e) {
                        logger.error("tcc log localtx table error.", e);
                        throw new KDException(BosErrorCode.systemError, "tcc log localtx table error.", e);
                    }
                }
            } catch (Throwable e) {
                // A duplicate key on the custom-key unique index of the tracker table is turned
                // into an error report. The exception is swallowed, so DoAction returns normally
                // with its work rolled back.
                if (e.getCause() instanceof SQLException && e.getCause().getMessage().contains("index_ai_daptracker_customkey") && e.getCause().getMessage().contains("duplicate key")) {
                    sqlException(ecSession, h);
                } else {
                    // Every other failure is logged and rolled back, then rethrown to the caller.
                    otherException(ecSession, h, e);
                    throw e;
                }
            }
            // Pre-build computes and saves everything only to discard it. Only the report,
            // committed in its own transaction, is kept.
            if (isPreBuild) {
                h.markRollback();
            }
            // Runs on both the normal path and the duplicate-key path. It folds this context's
            // accounts and cash-flow items into the merge task's shared context data.
            mergeBuildVchContextToMemory(taskContext.getGenVoucherMemoryMergeTask(), this.context);
        }
    }

    /**
     * Marks the outer transaction for rollback and writes the error log. The EC session rollback
     * is attempted last; its failure is only logged, so the caller still receives the original
     * exception.
     */
    private void otherException(ECSession ecSession, TXHandle h, Throwable e) {
        logger.error("##调用保存的逻辑失败");
        logger.error(e);
        h.markRollback();
        WriteErrorLog(e);
        try {
            ecSession.rollback();
        } catch (Exception exception) {
            logger.error("tcc rollback error.", exception);
        }
    }

    /**
     * The outer transaction is doomed, so the error report is written in a separate new
     * transaction to make it persist. If writing the report fails, only that inner transaction
     * rolls back.
     */
    private void sqlException(ECSession ecSession, TXHandle h) {
        logger.info("####自定义唯一标识组合的唯一索引重复，数据回滚，凭证生成失败。");
        h.markRollback();

        try (TXHandle x = TX.requiresNew()) {
            try {
                addAndSaveErrorReport(VoucherCheckItem.Other, ResManager.loadKDString("已生成自定义组合条件相同的凭证，无法重复生成。（组合条件：业务单据+业务单据ID+账簿+关联操作+自定义标识）", "SaveBookTasksResult_27", "fi-ai-mservice", new Object[0]), VoucherOnlineDocument.UNIQUE_VOUCHER_ERROR);
            } catch (Throwable t) {
                x.markRollback();
            }
        }

        try {
            ecSession.rollback();
        } catch (Exception exception) {
            logger.error("tcc rollback error.", exception);
        }
    }

    /**
     * Each pending business entry id is paired with its GL entry id from getBToGEntryIDMap, as [GL
     * entry id, business entry id], for one batch update. The mapping collections are then
     * cleared, even when nothing was updated.
     */
    private void clearEntries() {
        Set<Long> toUpdateBizEntryIDs = this.taskResult.getBookResult().getToUpdateBizEntryIDs();
        if (!toUpdateBizEntryIDs.isEmpty()) {
            List<Object[]> params = new LinkedList<>();
            for (Long toUpdateBizEntryID : toUpdateBizEntryIDs) {
                Object[] param = {this.taskResult.getBookResult().getBToGEntryIDMap().get(toUpdateBizEntryID),
                    toUpdateBizEntryID};
                params.add(param);
            }
            VoucherSaveHelper.updateBizVoucherEntries(params);
        }

        this.taskResult.getBookResult().getToUpdateBizEntryIDs().clear();
        this.taskResult.getBookResult().getSavedBizEntryIDs().clear();
        this.taskResult.getBookResult().getBizEntriesMap().clear();
        this.taskResult.getBookResult().getBToGEntryIDMap().clear();
        this.taskResult.getBookResult().getGToBEntryIDMap().clear();
    }

    /**
     * 分批保存业务凭证
     *
     * @param bizVouchers 业务凭证
     * @param bizVchSize  业务凭证数量
     * @return 各批保存的业务凭证
     */
    private Object[] batchSaveBizVoucher(List<IVoucher<?>> bizVouchers, int bizVchSize) {
        // Totals are computed here because the caller's small-batch branch is bypassed. The
        // counter decides the flush, for example 2500 vouchers flush at i=2000 and i=2500, so
        // bizVchSize must equal the list size or the final partial chunk is never saved.
        List<Object> savedBizVouchers = new ArrayList<>(bizVchSize);
        Set<DynamicObject> cache = new HashSet<>(2000);
        int i = 0;
        calcBizVoucherHeadAmt(bizVouchers);
        for (IVoucher<?> bizVoucher : bizVouchers) {
            cache.add(bizVoucher.toDynamicObjectVoucher(taskContext));
            i++;
            if (i % 2000 == 0 || i == bizVchSize) {
                savedBizVouchers.addAll(Arrays.asList(SaveServiceHelper.save(cache.toArray(new DynamicObject[0]))));
                cache.clear();
            }
        }
        return savedBizVouchers.toArray();
    }

    /**
     * 插入中间表
     *
     * @param bizVouchers 业务凭证
     * @param bizVchSize  业务凭证数量
     */
    private void saveMiddleVoucher(List<IVoucher<?>> bizVouchers, int bizVchSize) {
        // One middle-table row is built per business voucher: template, book type and operators
        // come from the task context, while the source bill, org, period and both voucher ids come
        // from the voucher. Rows are then saved in chunks of 2000 using the same counter rule as
        // batchSaveBizVoucher.
        List<MidleBizVoucher> midleBizVouchers = new ArrayList<>(bizVouchers.size());//中间表数据
        for (IVoucher<?> bizVoucher : bizVouchers) {
            MidleBizVoucher midleBizVoucher = new MidleBizVoucher();
            midleBizVoucher.setSourcebillid(bizVoucher.getSourceBillId());
            midleBizVoucher.setBilltype(bizVoucher.getSourceBill());
            midleBizVoucher.setVchtemplateid(taskContext.getTemplate().getId());
            midleBizVoucher.setBookTypeId(taskContext.getBookInfo().getBookTypeId());
            midleBizVoucher.setCreateTime(new Date());
            midleBizVoucher.setOrgId(bizVoucher.getOrgId());
            midleBizVoucher.setPeriodId(bizVoucher.getPeriodId());
            midleBizVoucher.setOpr(taskContext.getOpr());
            midleBizVoucher.setReoper(taskContext.getReOper());
            midleBizVoucher.setSourcebillno(bizVoucher.getSourceBillNo());
            midleBizVoucher.setVoucherid(((BizVoucher) bizVoucher).getGlVoucherId());
            midleBizVoucher.setBizvoucherid(bizVoucher.getId());
            midleBizVouchers.add(midleBizVoucher);
        }
        Set<DynamicObject> cache = new HashSet<>(2000);
        int i = 0;
        for (MidleBizVoucher midleBizVoucher : midleBizVouchers) {
            cache.add(genMidleBizVoucher(midleBizVoucher));
            i++;
            if (i % 2000 == 0 || i == bizVchSize) {
                SaveServiceHelper.save(cache.toArray(new DynamicObject[0]));
                cache.clear();
            }
        }
    }

    /**
     * 合并数据预处理
     *
     * @param noMergeVouchers   非合并凭证
     * @param mergeVouchers     待合并凭证
     * @param currNotNeedSaveIds 当前不需要保存的凭证id
     */
    private void mergePreProcess(List<IVoucher<?>> noMergeVouchers, List<GLVoucher> mergeVouchers, List<Object> currNotNeedSaveIds) {
        // 从凭证模板获取合并分录排序规则
        if (taskContext.getTemplate() != null) {
            // The merge task receives the template's entry-sort rule so merged vouchers sort like
            // unmerged ones. A custom sort option, sent as JSON, takes precedence over the fixed
            // order, sent as its numeric value in text; this is the same precedence as
            // sortVoucherData.
            if (taskContext.getTemplate().getEntryNewSortOption() != null) { //自定义排序规则
                VchTplEntryNewSortOption op = taskContext.getTemplate().getEntryNewSortOption();
                taskContext.getGenVoucherMemoryMergeTask().setVch_tpl_entry_sort(SerializationUtils.toJsonString(op));
            } else if (taskContext.getTemplate().getEntryOrder() != null) { //固定排序规则
                int sortType = taskContext.getTemplate().getEntryOrder().getValue();
                taskContext.getGenVoucherMemoryMergeTask().setVch_tpl_entry_sort(sortType + "");
            }
        }
        // addCurrTaskVoucher returns the vouchers that should be saved now, and they join the
        // standalone save.
        List<GLVoucher> saveNowVouchers = taskContext.getGenVoucherMemoryMergeTask().addCurrTaskVoucher(mergeVouchers, this.taskContext);
        noMergeVouchers.addAll(saveNowVouchers);

        Set<GLVoucher> saveNowVoucherSet = new HashSet<>(saveNowVouchers);
        // Every other merge voucher stays pooled, and its id is recorded as not needing a save.
        // Membership depends on the equality of GLVoucher instances.
        currNotNeedSaveIds.addAll(mergeVouchers.stream().filter(f -> !saveNowVoucherSet.contains(f)).map(v -> v.getId()).collect(Collectors.toSet()));
    }

    /**
     * 预生成凭证假的凭证编号
     *
     * @param bizVouchers     业务凭证
     * @param noMergeVouchers 没有合并的凭证
     */
    private void setFakeNumber(List<IVoucher<?>> bizVouchers, List<IVoucher<?>> noMergeVouchers) {
        // Numbers are the decimal text of the id. Merge-pool vouchers are not numbered.
        for (IVoucher<?> voucher : bizVouchers) {
            voucher.setNumber(Long.toString(voucher.getId()));
        }
        for (IVoucher<?> voucher : noMergeVouchers) {
            voucher.setNumber(Long.toString(voucher.getId()));
        }
    }

    /**
     * 清除现金流量、辅助核算
     *
     * @param dataMap         待清除数据
     * @param hintBillType    单据类型
     * @param hintDateMax     最大日期
     * @param hintDateMin     最小日期
     */
    private void clearMainNSupItem(Map<String, Set<Long>> dataMap, HintCondition hintBillType, HintCondition hintDateMax, HintCondition hintDateMin) {
        // The sharding hint is scoped to this try, so it applies only while the clearing runs.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ai_bizvoucher",
            new HintCondition[] {hintBillType, hintDateMin, hintDateMax}).prepareShardingIndex()) {
            VoucherCashFlowUtils.clearMainNSupItem(dataMap);
        }
    }

    /**
     * Starts from the merge task's existing JSON context, or from an empty ContextData when that
     * JSON is blank. It adds this context's accounts and cash-flow items, where putAll lets
     * current entries replace equal keys, and stores the result back as JSON.
     */
    private void mergeBuildVchContextToMemory(GenVoucherMemoryMergeTask genVoucherMemoryMergeTask, IBuildVchContext context) {
        String buildVchTask_contextData = genVoucherMemoryMergeTask.getBuildVchTask_contextData();
        ContextData data = new ContextData();
        if (StringUtils.isNotBlank(buildVchTask_contextData)) {
            data = SerializationUtils.fromJsonString(buildVchTask_contextData, ContextData.class);
        }
        data.getAccounts().putAll(context.getAccounts());
        data.getCashflowItems().putAll(context.getCashflowItems());
        genVoucherMemoryMergeTask.setBuildVchTask_contextData(SerializationUtils.toJsonString(data));
    }

    /**
     * 转为存储用的中间表对象
     *
     * @param midleBizVoucher 业务凭证
     * @return 中间表对象
     */
    private DynamicObject genMidleBizVoucher(MidleBizVoucher midleBizVoucher) {
        // The field names of ai_midlebizvoucher; voucherid holds the GL voucher id and
        // bizvoucherid holds the business voucher id.
        DynamicObject midleBizVoucherDyn = BusinessDataServiceHelper.newDynamicObject("ai_midlebizvoucher");
        midleBizVoucherDyn.set("billtype", midleBizVoucher.getBilltype());
        midleBizVoucherDyn.set("sourcebillid", midleBizVoucher.getSourcebillid());
        midleBizVoucherDyn.set("vchtemplateid", midleBizVoucher.getVchtemplateid());
        midleBizVoucherDyn.set("org", midleBizVoucher.getOrgId());
        midleBizVoucherDyn.set("createdate", midleBizVoucher.getCreateTime());
        midleBizVoucherDyn.set("booktype", midleBizVoucher.getBookTypeId());
        midleBizVoucherDyn.set("period", midleBizVoucher.getPeriodId());
        midleBizVoucherDyn.set("opr", midleBizVoucher.getOpr());
        midleBizVoucherDyn.set("reoper", midleBizVoucher.getReoper());
        midleBizVoucherDyn.set("sourcebillno", midleBizVoucher.getSourcebillno());
        midleBizVoucherDyn.set("voucherid", midleBizVoucher.getVoucherid());
        midleBizVoucherDyn.set("bizvoucherid", midleBizVoucher.getBizvoucherid());
        return midleBizVoucherDyn;
    }

    /**
     * 是否需要插入中间表
     *
     * @return 是否需要
     */
    private boolean isNeedInsetMidleTable() {
        // A missing DapConfig counts as both options off.
        boolean isBizVoucher = taskContext.isEnableBizVoucherByOrg();
        DapConfig dapConfig = taskContext.getDapConfig();
        boolean savebizvoucherentry = dapConfig != null ? dapConfig.isSavebizvoucherentry() : false;
        boolean delaybuildevent = dapConfig != null ? dapConfig.isDelaybuildevent() : false;
        // True only when business vouchers are enabled for the org or entries are saved, delayed
        // build events are on, and the build-voucher type value is not 1. For example, enabled,
        // delayed, type 2 gives true; enabled, not delayed gives false.
        return (isBizVoucher || savebizvoucherentry) && delaybuildevent && taskContext.getBookInfo().getBuildVoucherType().getValue() != BuildVoucherType.OnlyBizVoucher.getValue();
    }

    /**
     * 保存并检查业务凭证是否正确
     *
     * @param bizVouchers 业务凭证
     * @param noMergeSuccIds 成功的非合并凭证id
     * @param mergeId 待合并凭证id
     * @param savedBizVouchers 业务凭证
     */
    private void saveAndCheckBizVoucher(List<IVoucher<?>> bizVouchers, List<Object> noMergeSuccIds, List<Object> mergeId, Object[] savedBizVouchers) {
        // Returns early when there is nothing to check, or when the org of the first voucher has
        // the business-voucher system parameter off. The vouchers are treated as sharing that org.
        if (bizVouchers.isEmpty()) {
            return;
        }
        // When bizVouchers is not empty, savedBizVouchers must hold the saved objects,
        // because their ids are read from it.
        long orgId = bizVouchers.get(0).getOrgId();
        if (!DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam(orgId)) {
            return;
        }
        //进行批量保存操作，获取保存的结果
        Set<Object> ids = new HashSet<>(savedBizVouchers.length);
        // Ids come from the objects the save returned, not from the in-memory vouchers.
        for (Object voucher : savedBizVouchers) {
            DynamicObject vch = (DynamicObject) voucher;
            ids.add(vch.get("id"));
        }
        String msg = "";
        OperateOption option = OperateOption.create();
        // The save operation runs on rows that are already stored, so its validators decide which
        // business vouchers are kept. saveResult.getMessage() is the fallback text for errors that
        // carry no message of their own.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ai_bizvoucher", ids.toArray(), option);
        msg = saveResult.getMessage();
        List<IOperateInfo> error = saveResult.getAllErrorOrValidateInfo();
        // 如果错误信息列表为空,说明保存成功.反之,失败.
        if (!error.isEmpty()) {
            // Each failed business voucher's GL id is needed, so the stored glvoucherid is loaded
            // for every checked id. The dataset is closed in finally.
            Map<Long, Long> bizIdAndGLIdCol = new HashMap<>(16);
            List<Object> needDelSourcebillidCol = new ArrayList<>(16);
            // 根据保存失败的id信息和总账id的信息,通过业务凭证中的glvoucherid源单的信息,来更新
            Set<Long> bidcol = ids.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toSet());
            //从当前数据库中查询该源单信息
            DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.builder.singletaskaction.SaveBookTasksResult", "ai_bizvoucher", "sourcebillid,glvoucherid,id", new QFilter("id", "in", bidcol).toArray(), null);
            try {
                Iterator<Row> iterator = queryDataSet.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    Long gid = row.getLong("glvoucherid");
                    Long bid = row.getLong("id");
                    row.getLong("sourcebillid");
                    bizIdAndGLIdCol.put(bid, gid);
                }
            } finally {
                if (queryDataSet != null) {
                    queryDataSet.close();
                }
            }

            // Several business vouchers can share one merged GL voucher, so the in-memory vouchers
            // are grouped by GL id to fail them together.
            Map<Long, List<BizVoucher>> GLIdAndBizVchCol = new HashMap<>(8);//存放glvoucherid对应业务凭证
            List<BizVoucher> bizvchCol = bizVouchers.stream().map(v -> (BizVoucher) v).collect(Collectors.toList());
            bizvchCol.stream().forEach(v -> {
                List<BizVoucher> glBizVouchers = GLIdAndBizVchCol.computeIfAbsent(v.getGlVoucherId(), mv -> new ArrayList<BizVoucher>(16));
                glBizVouchers.add(v);
            });
            List<Long> needDelBizIdCol = new ArrayList<>(16);//需要删除的业务凭证id
            Set<Object> needDelGlIdCol = new HashSet<>(16);//需要删除的业务凭证对应的总账id
            Set<Long> mergeId_needDel = new HashSet<>(16);

            // For each failure, the business voucher and its GL voucher are queued for deletion
            // and the GL id leaves the success lists, so no tracker or write-back is produced for
            // it. If it was a held merge id, it is also passed to the merge task as needing
            // deletion.
            for (IOperateInfo oi : error) {
                String message = StringUtils.isBlank(oi.getMessage()) ? msg : oi.getMessage();
                Long bid = Long.parseLong(oi.getPkValue().toString());
                needDelBizIdCol.add(bid);
                Long vid = bizIdAndGLIdCol.get(bid);
                needDelGlIdCol.add(vid);
                noMergeSuccIds.remove(vid);
                if (mergeId.contains(vid)) {
                    mergeId.remove(vid);
                    mergeId_needDel.add(vid);
                }
                // Every sibling under the same GL voucher is reported, has its tracker dropped and
                // is removed from bizVouchers. The failing voucher gets the real message; siblings
                // get the message "affected by another bill". For example, GL 9 has business
                // vouchers 1 and 2 and only 1 fails: both are reported, and GL 9 is deleted.
                for (BizVoucher bizVoucher : GLIdAndBizVchCol.get(vid)) {
                    String errMsg = message;
                    if (!bid.equals(bizVoucher.getId())) {
                        errMsg = ResManager.loadKDString("凭证信息正常但受其它单据错误影响，无法合并生成凭证，请检查同批次其它错误单据。", "SaveBookTasksResult_28", "fi-ai-mservice", new Object[0]);
                    }
                    context.getReporter().AddErrorReport(
                            this.taskContext.getBookInfo(), this.taskContext.getSourceBill(), bizVoucher.getSourceBillId(),
                            bizVoucher.getSourceBillNo(), bizVoucher.getTemplateId(), VoucherCheckItem.Other,
                            VoucherErrLevel.Error, errMsg, this.taskContext.getBuildType(),
                            this.taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
                    this.taskResult.getBookResult().getDapTrackers().remove(bizVoucher.getSourceBillId());
                    needDelSourcebillidCol.add(bizVoucher.getSourceBillId());
                    bizVouchers.remove(bizVoucher);
                }
            }
            // The merge task learns which pooled GL ids are gone before the GL and business
            // voucher rows are deleted.
            taskContext.getGenVoucherMemoryMergeTask().addNeed_del_gl_id(mergeId_needDel);
            //删除失败的业务凭证，及对应的总账凭证
            VchPlugProxy.deleteVoucher(taskContext, needDelGlIdCol);

            //执行删除操作
            OperationServiceHelper.executeOperate("delete", "ai_bizvoucher", needDelBizIdCol.toArray(), OperateOption.create());
            //将对应的报告，从报告集合中删除。
            BuildVchReporter reporter = (BuildVchReporter) this.context.getReporter();
            // Success reports that BuildSuccessReport already added for those source bills are
            // withdrawn so they do not appear as successes.
            reporter.reMoveSuccReport(needDelSourcebillidCol);
        }
    }

    /**
     * 计算业务凭证头上金额
     *
     * @param bizVouchers 业务凭证
     */
    private void calcBizVoucherHeadAmt(List<IVoucher<?>> bizVouchers) {
        // Also copies the first entry's description to the header and sets the build-GL flag.
        // Vouchers without entries are left untouched. For example, entries 50/0, 30/0 and 0/80
        // give debit 80 and credit 80.
        for (IVoucher<?> ivoucher : bizVouchers) {
            BizVoucher voucher = (BizVoucher) ivoucher;
            List<BizVoucherEntry> entries = voucher.getEntryRows();
            BigDecimal debitLoc = BigDecimal.ZERO;
            BigDecimal creditLoc = BigDecimal.ZERO;
            if (entries.size() > 0) {
                for (int i = 0; i < entries.size(); i++) {
                    debitLoc = debitLoc.add(entries.get(i).getLocalDebit());
                    creditLoc = creditLoc.add(entries.get(i).getLocalCredit());
                    if (i == 0) {
                        voucher.setVdescription(entries.get(i).getDescription());
                    }
                }
                voucher.setDebitlocamount(debitLoc);
                voucher.setCreditlocamount(creditLoc);
                voucher.setBuildGlVoucher(true);
            }
        }
    }

    /**
     * 修改即时保存后的提交编号
     *
     * @param glVoucherNoMap 总账凭证凭证号
     */
    private void changeVoucherNumber(Map<Long, String> glVoucherNoMap) {
        // Overrides only ids already present in glVoucherNoMap; submitted numbers for other ids
        // are not added.
        for (Map.Entry<Long, String> entry : needChangeNum.entrySet()) {
            Long id = entry.getKey();
            if (glVoucherNoMap.containsKey(id)) {
                glVoucherNoMap.put(id, entry.getValue());
            }
        }
    }

    /**
     * Persists the given GL vouchers and then runs the save and submit operations on them.
     * Vouchers that fail are deleted and reported, and the ids that succeeded are returned. The
     * list must be non-empty, because its first voucher supplies the org and period for the whole
     * persist call.
     */
    public List<Object> handleOperation(List<IVoucher<?>> glVouchers) {
        List<DynamicObject> voucherDoList = new ArrayList<>();
        Set<Long> voucherIds = new HashSet<>();
        List<Long> needSubmitVoucher = new ArrayList<>();
        List<Long> needSaveVoucher = new ArrayList<>();
        // Routing per voucher: without the submit flag it is saved only. With the flag it is
        // submitted only, unless all-save mode is on, in which case it is saved first and
        // submitted only if that save succeeded.
        glVouchers.forEach(voucher -> {
            voucherDoList.add(VchPlugProxy.genVoucherDynamicObject(voucher, this.taskContext));
            voucherIds.add(voucher.getId());
            if (voucher.getIssubmit()) {
                needSubmitVoucher.add(voucher.getId());
                // 一次性保存开关开启, 全部保存
                if ("true".equalsIgnoreCase(this.voucherAllSave)) {
                    needSaveVoucher.add(voucher.getId());
                }
            } else {
                needSaveVoucher.add(voucher.getId());
            }
        });
        Object[] vouchers = null;
        if (this.taskContext.getShowInfo()) {
            logger.info("开始执行handleOperation保存凭证进入数据库,入库凭证id：{}", voucherIds);
        }

        // On a persist failure the reserved bill numbers are handed back through
        // reyGLVoucherBillNo before rollback, and the exception is rethrown.
        try (TXHandle x = TX.required()) {
            try {
                IVoucher v = glVouchers.get(0);
                vouchers = VoucherSaveHelper.saveGLVouchers(v.getOrgId(), v.getPeriodId(), voucherDoList);
            } catch (Throwable e) {
                logger.error("#handleOperation保存凭证进入数据库失败");
                logger.error(e);
                VchPlugProxy.reyGLVoucherBillNo(glVouchers, taskContext);
                x.markRollback();
                throw e;
            }
        }

        // Budget entries are appended only for a budget book and only when getOpenBudgetAccount()
        // is false.
        if (taskContext.getBookInfo().isBudget()) {
            if (!DapBuildVoucherCommonUtil.getOpenBudgetAccount()) {
                budegeService(glVouchers, voucherIds);
            }
        }

        //进行批量保存操作，获取保存的结果
        Set<Object> ids = new HashSet<>(vouchers.length);
        // Ids of every persisted voucher. Ids that are still absent from succPks after save and
        // submit are deleted later.
        for (Object voucher : vouchers) {
            DynamicObject vch = (DynamicObject) voucher;
            ids.add(vch.get("id"));
        }
        List<Object> succPks = new ArrayList<>();
        if (this.taskContext.getShowInfo()) {
            logger.info(ResManager.loadKDString("开始执行handleOperation凭证调用保存操作，调用凭证ID为{}", "SaveBookTasksResult_17", "fi-ai-mservice", new Object[0]), ids);
        }

        // 保存操作执行逻辑
        try {
            OperateOption option = OperateOption.create();
            // 预生成时跳过凭证号重排
            if (isPreBuild) {
                // Pre-build skips voucher-number rebuilding. The isdap and isFirstOperation
                // variables are passed to both the save and the submit operation.
                option.setVariableValue("SkipRebuildVoucherNumber", Boolean.TRUE.toString());
            }
            option.setVariableValue("isdap", "true");
            option.setVariableValue("isFirstOperation", "true");
            // 执行保存动作
            List<IOperateInfo> error = new ArrayList<>();
            String message = "";
            if (!needSaveVoucher.isEmpty()) {
                // succPks starts as the save successes. In all-save mode the submit list is
                // narrowed to those ids, so a voucher that failed to save is never submitted.
                OperationResult saveResult = VchPlugProxy.excuteOperationResult(this.taskContext, "save", needSaveVoucher.toArray(), option);
                succPks = saveResult.getSuccessPkIds();
                // 一次性保存开关开启, 过滤需要提交凭证
                if ("true".equalsIgnoreCase(voucherAllSave)) {
                    needSubmitVoucher.retainAll(succPks);
                }
                // 保存未全部成功时记录错误消息
                if (!saveResult.isSuccess()) {
                    message = saveResult.getMessage();
                }
                // 记录保存成功的凭证到threadcache中
                if (succPks.size() > 0) {
                    // Successfully saved vouchers are published in ThreadCache under
                    // SavedTempVoucher, where DoAction collects them outside pre-build.
                    List<Object> tempVouchers = new ArrayList<>(succPks.size());
                    Set<Object> succPkSet = new HashSet<>(succPks);
                    for (IVoucher<?> voucher : glVouchers) {
                        if (succPkSet.contains(voucher.getId())) {
                            tempVouchers.add(voucher);
                        }
                    }
                    ThreadCache.put("SavedTempVoucher", tempVouchers);
                }
                error = saveResult.getAllErrorOrValidateInfo();
                WriteInfoLog(String.format(ResManager.loadKDString("保存总账凭证操作成功ID：%s", "SaveBookTasksResult_3", "fi-ai-mservice", new Object[0]), succPks));
                if (this.taskContext.getShowInfo()) {
                    logger.info(ResManager.loadKDString("保存成功凭证ID：{}", "SaveBookTasksResult_18", "fi-ai-mservice", new Object[0]), succPks);
                }
            }
            // The submit step adds its successes and errors into succPks and error, and returns
            // the message of the last failing batch, or the incoming message when none failed.
            if (!needSubmitVoucher.isEmpty()) {
                message = submitVoucher(needSubmitVoucher, succPks, option, error, message);
            }
            // 有错误信息时记录错误报告并删除失败的凭证
            if (!error.isEmpty()) {
                // Per-voucher errors take precedence. When only a general message exists, every GL
                // voucher that did not succeed is handled under that message.
                deleteErrorVoucher(ids, succPks, error);
            } else if (StringUtils.isNotBlank(message)) {
                deleteErrorVoucherByMsg(ids, succPks, message);
            }

        } catch (Exception exc) {
            throw exc;
        }
        return succPks;
    }

    /**
     * 根据错误消息删除凭证
     *
     * @param ids     业务凭证id
     * @param succPks 成功凭证id
     * @param message 错误消息
     */
    private void deleteErrorVoucherByMsg(Set<Object> ids, List<Object> succPks, String message) {
        // Reports the message against each new business voucher whose GL voucher did not succeed;
        // historical vouchers are not reported here. It then shrinks the caller's ids set to the
        // failed ids and deletes those GL vouchers.
        Set<Object> succPkSet = new HashSet<>(succPks);
        for (BizVoucher bizVoucher : this.taskResult.getBookResult().getNewBizVouchers().values()) {
            if (!succPkSet.contains(bizVoucher.getGlVoucherId())) {
                context.getReporter().AddErrorReport(this.taskContext.getBookInfo(), this.taskContext.getSourceBill(), bizVoucher.getSourceBillId(), bizVoucher.getSourceBillNo(), bizVoucher.getTemplateId(), VoucherCheckItem.Other, VoucherErrLevel.Error, message, this.taskContext.getBuildType(), this.taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
            }
        }
        // ids is changed in place. For example, ids {1,2,3} and succPks [1,3] leave {2} to be
        // deleted.
        ids.removeAll(succPks);
        VchPlugProxy.deleteVoucher(this.taskContext, ids);
    }

    /**
     * 删除错误凭证
     *
     * @param ids     业务凭证id
     * @param succPks 成功凭证id
     * @param error   错误信息列表
     */
    private void deleteErrorVoucher(Set<Object> ids, List<Object> succPks, List<IOperateInfo> error) {
        // GL id → business vouchers maps are built separately for new and historical vouchers, so
        // each GL-level error is reported against every bill linked to that GL voucher.
        Map<Long, List<BizVoucher>> gvId2BvMap = new HashMap<>(8);//存放glvoucherid对应业务凭证
        this.taskResult.getBookResult().getNewBizVouchers().values().stream()
                .forEach(bv -> {
                    List<BizVoucher> blist = gvId2BvMap.computeIfAbsent(bv.getGlVoucherId(), k -> new ArrayList<BizVoucher>(8));
                    blist.add(bv);
                });
        Map<Long, List<BizVoucher>> gvId2BvMapHis = new HashMap<>(8);//存放glvoucherid对应业务凭证
        this.taskResult.getBookResult().getHistBizVouchers().values().stream()
                .forEach(bv -> {
                    List<BizVoucher> blist = gvId2BvMapHis.computeIfAbsent(bv.getGlVoucherId(), k -> new ArrayList<BizVoucher>(8));
                    blist.add(bv);
                });
        for (IOperateInfo info : error) {
            // The error's primary key is cast to Long, so a key of any other type would throw
            // here. An error whose GL id links to no business voucher produces no report.
            List<BizVoucher> bl = gvId2BvMap.get((Long) info.getPkValue());
            if (bl != null) {
                for (BizVoucher bizVoucher : bl) {
                    context.getReporter().AddErrorReport(this.taskContext.getBookInfo(), this.taskContext.getSourceBill(), bizVoucher.getSourceBillId(), bizVoucher.getSourceBillNo(), bizVoucher.getTemplateId(), VoucherCheckItem.Other, VoucherErrLevel.Error, info.getMessage(), this.taskContext.getBuildType(), this.taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
                }
            }
            List<BizVoucher> blHis = gvId2BvMapHis.get((Long) info.getPkValue());
            if (blHis != null) {
                for (BizVoucher histBizVoucher : blHis) {
                    context.getReporter().AddErrorReport(this.taskContext.getBookInfo(), this.taskContext.getSourceBill(), histBizVoucher.getSourceBillId(), histBizVoucher.getSourceBillNo(), histBizVoucher.getTemplateId(), VoucherCheckItem.Other, VoucherErrLevel.Error, info.getMessage(), this.taskContext.getBuildType(), this.taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
                }
            }
        }
        // Deletes every persisted GL voucher that neither saved nor submitted successfully.
        ids.removeAll(succPks);
        if (this.taskContext.getShowInfo()) {
            logger.info("开始执行handleOperation错误凭证删除操作,调用凭证id为{}", ids.toArray());
        }
        VchPlugProxy.deleteVoucher(this.taskContext, ids);
    }

    /**
     * 提交凭证
     *
     * @param needSubmitVoucher 需要提交凭证id
     * @param succPks           成功保存凭证id
     * @param option            操作选项
     * @param error             错误信息
     * @param message           错误消息
     * @return 返回错误消息
     */
    private String submitVoucher(List<Long> needSubmitVoucher, List<Object> succPks, OperateOption option, List<IOperateInfo> error, String message) {
        if (this.taskContext.getShowInfo()) {
            logger.info("开始执行handleOperation凭证调用提交操作,调用凭证id为{}", needSubmitVoucher);
        }
        // The default batch of 500 can be overridden by the dap.daptracker.querybatch setting. For
        // example, 1200 ids with batch 500 are submitted as 500, 500 and 200.
        int batch = 500;
        String querybatch = ConfigurationUtil.getString("dap.daptracker.querybatch");
        if (StringUtils.isNotEmptyEx(querybatch)) {
            batch = Integer.parseInt(querybatch);
        }
        List<List<Long>> nsVoucherLists = DapBuildVoucherCommonUtil.splitbatch(needSubmitVoucher, batch);
        if ("true".equalsIgnoreCase(voucherAllSave)) {
            // In all-save mode these ids already count as saved. They are removed first so that
            // only a successful submit puts them back into succPks.
            succPks.removeAll(needSubmitVoucher);
        }
        // 需要提交凭证分批次提交凭证,成功提交凭证合并到保存成功凭证id中
        for (List<Long> nvVoucherList : nsVoucherLists) {
            // Each batch's successes and errors are accumulated. message is overwritten by every
            // failing batch, so the last failure's text is returned.
            OperationResult submitResult = VchPlugProxy.excuteOperationResult(this.taskContext, "submit", nvVoucherList.toArray(), option);
            succPks.addAll(submitResult.getSuccessPkIds());
            error.addAll(submitResult.getAllErrorOrValidateInfo());
            if (!submitResult.isSuccess()) {
                message = submitResult.getMessage();
            }
        }
        return message;
    }

    /**
     * 调用预算会计服务，按凭证分录生成预算数据。
     *
     * @param glVouchers 总账凭证
     * @param voucherIds 凭证id集合
     */
    private void budegeService(List<IVoucher<?>> glVouchers, Set<Long> voucherIds) {
        // For each voucher, the entry ids that the merge task recorded as inserted are combined
        // with the voucher's own entry ids. When the set is non-empty, budget entries are appended
        // for the voucher's book and period. The set returned by the merge task is added to
        // directly.
        logger.info("开始调用预算会计服务,凭证id:{}", voucherIds);
        long start = System.currentTimeMillis();
        for (IVoucher<?> voucher : glVouchers) {
            Set<Long> entrySet = taskContext.getGenVoucherMemoryMergeTask().getInsertedEntryIdSet(voucher.getId());
            // 补全凭证分录ID
            voucher.getEntryRows().forEach(vouchereEntry -> {
                entrySet.add(vouchereEntry.getEntryId());
            });
            if (!entrySet.isEmpty()) {
                Long bookId = voucher.getBookId();//总账凭证中的账簿ID
                Long bookedPeriodId = voucher.getPeriodId();//总账凭证中的会计期间id
                BudgetAccountingService.get().appendBudgetEntriesFromEntryIds(entrySet, bookId, bookedPeriodId);
            }
        }
        long end = System.currentTimeMillis();
        logger.info("结束调用预算会计服务,耗时:{}", end - start);
    }

    /**
     * 账簿生成下 保存DapTracker
     *
     * @param glVoucherNoMap    总账凭证凭证号
     * @param succPks           成功保存凭证id
     * @param bizVouchers       业务凭证
     * @param currNotNeedSaveIds 当前不需要保存的凭证id
     * @param cacheMapData      统计在本次批次中成功生成凭证的信息，业务单据id对应的生成的业务数据包信息。
     */
    private void saveDapTracker(Map<Long, String> glVoucherNoMap, List<Object> succPks, List<IVoucher<?>> bizVouchers, List<Object> currNotNeedSaveIds, Map<String, List<Object>> cacheMapData) {
        // Builds ai_daptracker rows for the successful GL vouchers, including rows for related
        // bills, and separates them into rows saved now and rows parked on the merge task. It also
        // fills the custom unique key, records the source bill ids in the batch cache, and stores
        // the write-back map in the field writeBackMap.
        Collection<DapTracker> values = this.taskResult.getBookResult().getDapTrackers().values();
        DapTracker[] trackers = values.toArray(new DapTracker[values.size()]);
        if (taskContext.getShowInfo()) {
            logger.info("保存DAP关系前 taskResult.getBookResult().getDapTrackers().keys {}", this.taskResult.getBookResult().getDapTrackers().keySet());
            logger.info("保存DAP关系前 trackers.length {},succPks.size:{}", trackers.length, succPks.size());
        }
        WriteInfoLog(String.format(ResManager.loadKDString("保存DAP关系前 taskResult.getBookResult().getDapTrackers().keys %s", "SaveBookTasksResult_4", "fi-ai-mservice", new Object[0]), this.taskResult.getBookResult().getDapTrackers().keySet()));
        WriteInfoLog(String.format(ResManager.loadKDString("保存DAP关系前 trackers.length %1$s，succPks.size：%2$s", "SaveBookTasksResult_5", "fi-ai-mservice", new Object[0]), trackers.length, succPks.size()));
        // succPks is the merged list of saved and held ids, so a held voucher also qualifies.
        Set<Object> succPkSet = new HashSet<>(succPks);
        if (succPks != null && succPks.size() > 0) {
            // When there are fewer trackers than successful ids, the missing trackers are rebuilt
            // from business vouchers. For example, succPks {10, 11} with a tracker only for 10
            // gives one new tracker, dated now, for each business voucher whose GL id is 11.
            if (trackers.length < succPks.size()) {
                Date date = new Date();
                List<DapTracker> lostList = new ArrayList<>();
                for (Object pk : succPks) {
                    boolean exist = false;
                    // 遍历dap关系
                    for (DapTracker o : trackers) {
                        Long vchid = o.getVoucherid();
                        if (pk.equals(vchid)) {
                            exist = true;
                            break;
                        }
                    }
                    // 凭证对应dap关系不存在
                    if (!exist) {
                        // 遍历业务凭证
                        for (IVoucher<?> bizv : bizVouchers) {
                            BizVoucher bizvch = (BizVoucher) bizv;
                            if (pk.equals(bizvch.getGlVoucherId())) {
                                DapTracker dt = new DapTracker();
                                dt.setBilltype(bizvch.getSourceBill());
                                dt.setSourcebillid(bizvch.getSourceBillId());
                                dt.setCreatedate(date);
                                dt.setVoucherid(bizvch.getGlVoucherId());
                                dt.setOrgid(bizvch.getOrgId());
                                dt.setPeriodid(bizvch.getPeriodId());
                                dt.setBooktypeid(taskContext.getBookInfo().getBookTypeId());
                                lostList.add(dt);
                            }
                        }
                    }
                }
                // The rebuilt trackers are placed ahead of the existing ones in the array used
                // from here on.
                lostList.addAll(Arrays.asList(trackers));
                trackers = lostList.toArray(new DapTracker[lostList.size()]);
            }
        }
        if (trackers.length > 0 && succPks != null && succPks.size() > 0) {
            List<DynamicObject> trackersToSave = new ArrayList<>();
            Map<String, Map<Long, Voucher>> billReverseMap = new HashMap<>();
            if (taskContext.getShowInfo()) {
                logger.info("多关联单据的值大小：{}", this.taskResult.getBookResult().getSecondBillId().size());
            }
            // Maps each related-bill entity to the secondary bill ids in its group. Entities
            // listed in onlygetDataIds are removed below, so no related-bill tracker is created
            // for them.
            Map<String, Set<Long>> multiRelationGroupMap = AiCommonFieldUtils.multiRelationGroupMap(this.taskResult.getBookResult().getSecondBillId(), this.taskResult.getRelationshipSourcebillcol());

            if (taskContext.getShowInfo()) {
                logger.info("多关联源单标识集合：{}", multiRelationGroupMap.keySet());
                logger.info("多关联单据id集合：{}", multiRelationGroupMap.values());
                logger.info("多关联单据id集合大小：{}", multiRelationGroupMap.size());
            }
            // 剔除已获取过数据的dap关系
            Map<Object, List<Long>> onlygetDataIds = this.taskResult.getOnlygetDataIds();
            if (taskContext.getShowInfo()) {
                logger.info("onlygetDataIds集合：{}", onlygetDataIds);
            }
            for (Object key : onlygetDataIds.keySet()) {
                multiRelationGroupMap.remove(key);
            }

            List<DynamicObject> trackersNotToSave = new ArrayList<>();
            // Only trackers whose voucher id is in the success set produce rows. Each produces one
            // row for the primary bill, and the GL id plus recorded number form the write-back
            // value.
            for (DapTracker o : trackers) {
                Long vchid = o.getVoucherid();
                if (succPkSet.contains(vchid)) {
                    String billtype = o.getBilltype();
                    long billid = o.getSourcebillid();
                    DynamicObject daptracker = genDapTracker(o, vchid, billtype, billid);
                    // Held merge vouchers still get tracker rows, but those rows are parked and
                    // given no write-back entry.
                    boolean isNeedSave = !currNotNeedSaveIds.contains(vchid);
                    Voucher vch = new Voucher();
                    vch.setId(vchid);
                    vch.setVoucherNo(glVoucherNoMap.get(vchid));
                    if (!isNeedSave) {
                        trackersNotToSave.add(daptracker);
                    } else {
                        trackersToSave.add(daptracker);
                        genWriteBackMap(billReverseMap, vch, billtype, billid);
                    }

                    // Secondary ids of this source bill add related-bill rows. The template's
                    // single related bill gets a row for every secondary id; each entity in the
                    // multi-related list gets a row only when its group contains that id.
                    List<Long> secondIds = this.taskResult.getBookResult().getSecondBillId().get(o.getSourcebillid());
                    String relationBill = taskContext.getTemplate().getRelationshipSourcebill();
                    List<String> relationshipSourcebillcol = taskContext.getTemplate().getRelationshipSourcebillcol();
                    if (StringUtils.isNotEmptyEx(relationBill) && secondIds != null) {
                        for (Long secondId : secondIds) {
                            DynamicObject cloneDaptracker = genDapTracker(o, vchid, relationBill, secondId);
                            if (isNeedSave) {
                                trackersToSave.add(cloneDaptracker);
                                genWriteBackMap(billReverseMap, vch, relationBill, secondId);
                            } else {
                                trackersNotToSave.add(cloneDaptracker);
                            }
                        }
                    }
                    if (relationshipSourcebillcol != null && relationshipSourcebillcol.size() > 0 && secondIds != null) {
                        for (Long secondId : secondIds) {
                            for (String rsb : relationshipSourcebillcol) {
                                Set<Long> rsids = multiRelationGroupMap.get(rsb);
                                if (rsids != null && rsids.contains(secondId)) {
                                    DynamicObject cloneDaptracker = genDapTracker(o, vchid, rsb, secondId);
                                    if (isNeedSave) {
                                        trackersToSave.add(cloneDaptracker);
                                        genWriteBackMap(billReverseMap, vch, rsb, secondId);
                                    } else {
                                        trackersNotToSave.add(cloneDaptracker);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Replaces, per bill entity, whatever an earlier call on this instance stored in the
            // field writeBackMap.
            for (Map.Entry<String, Map<Long, Voucher>> billEntityEntrySet : billReverseMap.entrySet()) {
                Map<Long, Voucher> data = billEntityEntrySet.getValue();
                writeBackMap.put(billEntityEntrySet.getKey(), data);
            }
            //获取客制化唯一性控制相关的数据
            queryCustomKeyData(succPks, trackers);
            // 设置客制化唯一字段信息
            setDapCustomKeyData(trackersToSave);
            // queryCustomKeyData has to fill the custom-key values before they are concatenated
            // here. Parked rows get the same key so they match when saved later.
            setDapCustomKeyData(trackersNotToSave);
            // Source bill ids are recorded in the batch cache under has_save_voucher and
            // wait_merge_voucher, appended to what earlier tasks stored.
            List<Object> has_save_voucher = trackersToSave.stream().map(m -> m.get("sourcebillid")).collect(Collectors.toList());
            List<Object> wait_merge_voucher = trackersNotToSave.stream().map(m -> m.get("sourcebillid")).collect(Collectors.toList());
            cacheMapData.computeIfAbsent(AiCommonFieldUtils.has_save_voucher, v -> new ArrayList<>()).addAll(has_save_voucher);
            cacheMapData.computeIfAbsent(AiCommonFieldUtils.wait_merge_voucher, v -> new ArrayList<>()).addAll(wait_merge_voucher);

            if (!trackersToSave.isEmpty()) {
                // All rows share one entity type, taken from the first row; nothing is saved when
                // the list is empty.
                SaveServiceHelper.save(trackersToSave.get(0).getDataEntityType(), trackersToSave.toArray());
            }
            // Parked rows are handed to the merge task, replacing any rows it held before.
            this.taskContext.getGenVoucherMemoryMergeTask().setTrackersNotToSave(trackersNotToSave);
            String logMessage = ResManager.loadKDString("DAP关系保存完毕，共保存{0}个关系", "SaveBookTasksResult_6", "fi-ai-mservice", new Object[0]);
            logMessage = MessageFormat.format(logMessage, new Object[] {trackersToSave.size()});
            WriteInfoLog(logMessage);
            if (taskContext.getShowInfo()) {
                logger.info("--DAP--" + logMessage);
            }
        }
    }

    /**
     * 为凭证设置ID
     *
     * @param dbRouteKey 数据库路由
     * @param vouchers   凭证
     * @param vchTabName 凭证表名
     */
    private void SetVoucherId(String dbRouteKey, List<IVoucher<?>> vouchers, String vchTabName) {
        // Draws exactly one sequence value per voucher from the given route and table. Only
        // vouchers whose id is still 0 take the value at their position, so ids assigned earlier
        // are kept. For example, ids [0, 77] with draws [501, 502] become [501, 77].
        WriteInfoLog(ResManager.loadKDString("为凭证填写内码", "SaveBookTasksResult_7", "fi-ai-mservice", new Object[0]));
        if (taskContext.getShowInfo()) {
            logger.info(ResManager.loadKDString("为凭证填写内码", "SaveBookTasksResult_7", "fi-ai-mservice", new Object[0]));
        }
        if (vouchers.size() == 0) {
            return;
        }
        // 中台账簿数据库路由
        SequenceReader sReader = new SequenceReader(new DBRoute(dbRouteKey));
        Long[] ids = sReader.getSequences(new Long[vouchers.size()], vchTabName, vouchers.size());
        for (int i = 0; i < ids.length; i++) {
            IVoucher<?> iVoucher = vouchers.get(i);
            if (iVoucher.getId() == 0) {
                iVoucher.setId(ids[i]);
            }
        }
    }

    /**
     * 为业务凭证填写单据编号
     *
     * @param vouchers 生成的业务凭证列表
     */
    private void SetVoucherBillNo(List<IVoucher<?>> vouchers) {
        WriteInfoLog(ResManager.loadKDString("为业务凭证填写单据编号", "SaveBookTasksResult_8", "fi-ai-mservice", new Object[0]));
        if (taskContext.getShowInfo()) {
            logger.info(ResManager.loadKDString("为业务凭证填写单据编号", "SaveBookTasksResult_8", "fi-ai-mservice", new Object[0]));
        }
        // Orgs with business vouchers enabled get real bill numbers from DapBillnoUtil. Otherwise
        // the id string is used as the number.
        if (taskContext.isEnableBizVoucherByOrg()) {
            DapBillnoUtil.SetGLVoucherBillNo(vouchers, taskContext);
        } else {
            for (IVoucher<?> voucher : vouchers) {
                voucher.setNumber(Long.toString(voucher.getId()));
            }
        }
    }

    /**
     * 为凭证分录填写序号
     *
     * @param dbRouteKey     中台账簿数据库
     * @param vouchers       生成的业务凭证列表
     * @param entryTableName 凭证分录表名
     */
    private void SetVoucherEntryId(String dbRouteKey, List<IVoucher<?>> vouchers, String entryTableName) {
        WriteInfoLog(ResManager.loadKDString("为总账凭证分录填写内码、序号", "SaveBookTasksResult_9", "fi-ai-mservice", new Object[0]));
        if (taskContext.getShowInfo()) {
            logger.info(ResManager.loadKDString("为总账凭证分录填写内码、序号", "SaveBookTasksResult_9", "fi-ai-mservice", new Object[0]));
        }

        List<IVoucherEntry> allRows = new ArrayList<>();
        for (IVoucher<?> voucher : vouchers) {
            allRows.addAll(voucher.getEntryRows()); // 以下填写业务凭证分录的序号

            // Sequence numbers restart at 1 for every voucher and follow the current entry order.
            int seq = 1;
            for (IVoucherEntry row : voucher.getEntryRows()) {
                row.setSeq(seq);
                ++seq;
            }
        }

        if (allRows.size() == 0) {
            return;
        }
    }

    /**
     * 凭证排序
     *
     * @param vouchers List<? extends IVoucher<? extends IVoucherEntry>>
     */
    private void SortVoucher(List<IVoucher<? extends IVoucherEntry>> vouchers) {
        // Without a template or a fixed entry order nothing is sorted, even when a custom sort
        // option exists.
        if (this.taskContext.getTemplate() == null) {
            return;
        }
        if (this.taskContext.getTemplate().getEntryOrder() == null) {
            return;
        }

        // 按合并方式获取凭证排序器
        IVoucherSort vchSort = VchSortFactory.getVchSort(this.taskContext.getTemplate().getUnionType().getValue());
        // The sorter is chosen by the template's union-type value. A null sorter leaves the order
        // unchanged.
        if (vchSort != null) {
            vchSort.SortVchRows(vouchers);
        }
    }

    /**
     * 为业务凭证填写所属的总账凭证号
     */
    private void SetAllGLVoucherId() {
        // GL vouchers are indexed by temporary guid, then both new and historical business
        // vouchers are linked through the two guid maps in SetOneGLVoucherId.
        Map<String, GLVoucher> glVoucherMap = new HashMap<>(this.taskResult.getBookResult().getGlVouchers().size());
        for (GLVoucher glVoucher : this.taskResult.getBookResult().getGlVouchers().values()) {
            String glTmpGuid = glVoucher.getTmpGuid();
            glVoucherMap.put(glTmpGuid, glVoucher);
        }

        for (BizVoucher bizVoucher : this.taskResult.getBookResult().getNewBizVouchers().values()) {
            SetOneGLVoucherId(glVoucherMap, bizVoucher);
        }

        for (BizVoucher histBizVoucher : this.taskResult.getBookResult().getHistBizVouchers().values()) {
            SetOneGLVoucherId(glVoucherMap, histBizVoucher);
        }
    }

    /**
     * 为单张业务凭证填写所属的总账凭证ID
     *
     * @param glVoucherMap glVoucherMap
     * @param bizVoucher   bizVoucher
     */
    private void SetOneGLVoucherId(Map<String, GLVoucher> glVoucherMap, BizVoucher bizVoucher) {
        // Two lookups: business guid → GL group guid, then GL group guid → GL guid. When either
        // key is missing, the business voucher is left unchanged.
        Map<String, String> bizGroupToGlMap = this.taskResult.getBookResult().getBizGroupToGlMap();
        Map<String, String> glGroupToGlMap = this.taskResult.getBookResult().getGlGroupToGlMap();

        String bizTmpGuid = bizVoucher.getTmpGuid();
        if (bizGroupToGlMap.containsKey(bizTmpGuid)) {
            String glGroupGuid = bizGroupToGlMap.get(bizTmpGuid);
            if (glGroupToGlMap.containsKey(glGroupGuid)) {
                String glTmpGuid = glGroupToGlMap.get(glGroupGuid);
                GLVoucher glVoucher = glVoucherMap.get(glTmpGuid);

                // 设置业务凭证生成标识
                bizVoucher.setBuildGlVoucher(true);
                bizVoucher.setGlVoucherId(glVoucher.getId());
            }
        }
    }

    /**
     * 更新业务凭证的总账凭证id
     */
    private void UpdateGLVoucherId() {
        // Only historical business vouchers are updated here; newly built ones were saved with
        // their GL id already set.
        int size = this.taskResult.getBookResult().getHistBizVouchers().size(); // 此时总账凭证相关信息已经产生，需要更新已生成的业务凭证中的内容
        // 无需更新
        if (size == 0) {
            return;
        }

        // Each historical voucher is written with its current GL id, which DoAction has reset to 0
        // when its GL voucher did not save, and its built flag is set to '1'.
        String sql = "Update t_ai_bizvoucher set FBuildGLVoucher = '1', FGLVoucherId = ? where FId = ?";
        List<Object[]> rows = new ArrayList<>(size);
        for (BizVoucher bizVoucher : this.taskResult.getBookResult().getHistBizVouchers().values()) {
            Object[] row = new Object[2];
            row[0] = bizVoucher.getGlVoucherId();
            row[1] = bizVoucher.getId();
            rows.add(row);
        }

        // Runs as one batch on the gl route.
        DB.executeBatch(DBRoute.of("gl"), sql, rows);
    }

    /**
     * 账簿生成成功报告
     *
     * @param bizVouchers 业务凭证
     */
    private void BuildSuccessReport(Collection<BizVoucher> bizVouchers) {
        // Adds one success report per business voucher whose GL voucher is still in the book
        // result, plus one per secondary bill of the template's related bill. When any voucher is
        // submit-flagged, numbers assigned on submit are loaded first so the reports show them.
        Map<Long, DapTracker> daptrackers = this.taskResult.getBookResult().getDapTrackers();
        List<Long> collect = bizVouchers.stream().filter(f -> f.getIssubmit()).map(m -> m.getId()).collect(Collectors.toList());
        Boolean isSubmit = collect != null && collect.size() > 0;
        // 如果凭证是需要提交的,那么就需要回去提交操作为凭证更新编号,
        //需要进行修改编号，所以需要进行查询处理。
        if (isSubmit) {
            //1、根据保存的成功的凭证id信息，查询对应的凭证信息
            List<Object> voucherIds = bizVouchers.stream().map(v -> v.getGlVoucherId()).collect(Collectors.toList());
            // Queries the stored bill number of every listed GL voucher and fills needChangeNum,
            // which changeVoucherNumber later also uses. The dataset is closed in finally.
            DataSet ds = VchPlugProxy.getSubmitVoucherDataset(voucherIds, taskContext);
            try {
                //遍历DataSet集合，将凭证编号获取
                if (ds != null) {
                    ds.forEach(v -> this.needChangeNum.put(v.getLong("id"), v.getString("billno")));
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }
        for (BizVoucher bizVoucher : bizVouchers) {
            //获取账簿信息
            AcctBookInfo bookInfo = context.getBooks().get(bizVoucher.getBookId());
            //SourceBillInfo获取方式得到单据实体编号
            SourceBillInfo sourceBill = bookInfo.getSourceBills().get(bizVoucher.getSourceBill());
            // The source bill id comes from the task result's id handle, not from the voucher. It
            // is also the key for the tracker and for the secondary-id lookup.
            Object sourceBillId = this.taskResult.getSrcBillIdGetHandle().GetBillId(bizVoucher); // 业务单据id
            // A GL id that is not in the book result, including the 0 set on unsaved vouchers,
            // makes this voucher skip reporting.
            GLVoucher glVoucher = loopGlVouchersById(bizVoucher.getGlVoucherId());
            if (glVoucher == null) { // 总账凭证不存在，暂不处理
                continue;
            }
            String glVoucherNumber = glVoucher.getNumber();
            String bizVoucherNumber = bizVoucher.getNumber();
            // The submitted number replaces the built number when one was loaded for this GL
            // voucher.
            if (isSubmit) {
                String vn = this.needChangeNum.get(glVoucher.getId());
                glVoucherNumber = vn != null ? vn : glVoucherNumber;
            }

            // The matching tracker receives the final GL voucher id, and its template id is reused
            // for the report.
            DapTracker tracker = daptrackers.get(sourceBillId);
            if (tracker != null) {
                tracker.setVoucherid(bizVoucher.getGlVoucherId());
            }
            String templateId = tracker == null ? null : tracker.getVchtemplateid(); // 业务单据对应构建模板
            //每一个业务凭证的成功都需要进行设置。即：加入到成功报告中。
            context.getReporter().AddSuccessReport(bookInfo, sourceBill, sourceBillId, bizVoucher.getSourceBillNo(), // 业务单据编号
                templateId, bizVoucher.getId(), bizVoucher.getGlVoucherId(), glVoucherNumber, bizVoucherNumber,
                this.taskContext.getBuildType(), this.taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
            // Secondary bill ids are read from the task result here, while saveDapTracker reads
            // them from the book result.
            List<Long> secondIds = this.taskResult.getSecondBillId().get(sourceBillId); // 业务单据的所有关联单据ID 
            String relationBill = this.taskContext.getTemplate().getRelationshipSourcebill(); // 关联单据
            if (StringUtils.isNotEmptyEx(relationBill) && secondIds != null) {
                // The secondary reports carry the related entity number on a SourceBillInfo of
                // their own, so the book's record of the source bill keeps its number.
                SourceBillInfo relationSourceBill = new SourceBillInfo();
                relationSourceBill.setEntityNumber(relationBill); // 单据标识
                getBizAppName(relationBill); // 业务应用标识
                for (Long secondId : secondIds) {
                    context.getReporter().AddSuccessReport(bookInfo, relationSourceBill, secondId, bizVoucher.getSourceBillNo(), // 业务单据编号
                        templateId, bizVoucher.getId(), bizVoucher.getGlVoucherId(), glVoucherNumber, bizVoucherNumber,
                        this.taskContext.getBuildType(), this.taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
                }
            }
        }
    }

    /**
     * Linear scan over the book result's GL vouchers. It returns the first voucher with a matching
     * id, or null when none matches.
     */
    private GLVoucher loopGlVouchersById(long glVoucherId) {
        Map<GLVoucherGroupKey, GLVoucher> glVouchers = this.taskResult.getBookResult().getGlVouchers();
        for (Iterator<?> iterator = glVouchers.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<GLVoucherGroupKey, GLVoucher> entry = (Map.Entry<GLVoucherGroupKey, GLVoucher>) iterator.next();
            GLVoucher glVoucher = entry.getValue();
            long id = glVoucher.getId();
            if (glVoucherId == id) {
                return glVoucher;
            }
        }

        return null;
    }

    private void UpdateAccountBalance(Iterable<GLVoucher> vouchers) {}

    /**
     * 计算总账凭证头上金额
     *
     * @param vouchers 总账凭证
     */
    private void calcGLVoucherHeadAmt(List<IVoucher<?>> vouchers) {
        // Same summing as for business vouchers, but only the totals are set. A voucher without
        // entries keeps its existing totals.
        for (IVoucher<?> ivoucher : vouchers) {
            GLVoucher voucher = (GLVoucher) ivoucher;
            List<GLVoucherEntry> entries = voucher.getEntryRows();
            BigDecimal debitLoc = BigDecimal.ZERO;
            BigDecimal creditLoc = BigDecimal.ZERO;
            if (entries.size() > 0) {
                for (GLVoucherEntry entry : entries) {
                    debitLoc = debitLoc.add(entry.getLocalDebit());
                    creditLoc = creditLoc.add(entry.getLocalCredit());
                }
                voucher.setDebitlocamount(debitLoc);
                voucher.setCreditlocamount(creditLoc);
            }
        }
    }

    /**
     * 生成daptracker
     */
    private DynamicObject genDapTracker(DapTracker tracker, Long vchid, String billType, Long sourceId) {
        // Copies date, template, org, period, book type and operators from the given tracker. Bill
        // type, source id and voucher id are passed in, so one tracker can produce rows for the
        // primary bill and for related bills.
        DynamicObject daptracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
        daptracker.set("billtype", billType); // billname
        daptracker.set("sourcebillid", sourceId); // sourcebillid
        daptracker.set("createdate", tracker.getCreatedate()); // createdate
        daptracker.set("vchtemplateid", tracker.getVchtemplateid()); // vchtemplateid
        daptracker.set("voucherid", vchid); // voucherid
        daptracker.set("org", tracker.getOrgid()); // org
        daptracker.set("period", tracker.getPeriodid()); // period（期间）
        daptracker.set("booktype", tracker.getBooktypeid()); // booktype（账簿类型）
        daptracker.set("opr", tracker.getOper()); // opr
        daptracker.set("reoper", tracker.getReoper()); // 再操作人
        return daptracker;
    }

    /**
     * 生成反写集合
     */
    private void genWriteBackMap(Map<String, Map<Long, Voucher>> billReverseMap, Voucher vch, String billTypeName, Long sourceId) {
        // A second voucher for the same bill type and source id replaces the first.
        Map<Long, Voucher> billVchSet = billReverseMap.get(billTypeName);
        if (billVchSet == null) {
            billVchSet = new HashMap<>();
            billReverseMap.put(billTypeName, billVchSet);
        }
        billVchSet.put(sourceId, vch);
    }

    private String getBizAppName(String entityNumber) {
        // Loads the entity object record for the given entity number and returns its business
        // application name.
        DynamicObject entityInfo = BusinessDataServiceHelper.loadSingle(entityNumber, "bos_entityobject", "bizappid.id,bizappid.name");
        String appName = entityInfo.getString("bizappid.name"); // 应用名称

        return appName;
    }

    /**
     * 查询凭证数据用于客制化唯一性控制使用
     */
    private void queryCustomKeyData(List<Object> succPks, DapTracker[] trackers) {
        // customKey maps "billtype-sourcebillid" to a map that holds a "voucher" list of field
        // names and, later, their values. Does nothing when no custom keys are configured.
        Map<String, Map<String, Object>> customKey = this.taskResult.getBookResult().getCustomKey();
        if (customKey.isEmpty()) {
            return;
        }
        Set<Object> succPkSet = new HashSet<>(succPks);
        // Maps each successful tracker's "billtype-sourcebillid" to its voucher id.
        // Collectors.toMap throws IllegalStateException if two trackers share that key.
        Map<String, Long> sourcewithvoucherid = Arrays.asList(trackers).stream().filter(f -> f.getVoucherid() != null && succPkSet.contains(f.getVoucherid())).collect(Collectors.toMap(v -> v.getBilltype() + "-" + v.getSourcebillid(), k -> k.getVoucherid()));
        // Voucher ids are taken from all trackers, not only the successful ones.
        List<Long> voucherids = Arrays.asList(trackers).stream().map(v -> v.getVoucherid()).collect(Collectors.toList());

        // The union of the voucher field names requested by every key.
        Set<String> voucherfieldscol = new HashSet<>(16);
        for (Map<String, Object> cv : customKey.values()) {
            if (cv.get("voucher") != null) {
                voucherfieldscol.addAll((List<String>) cv.get("voucher"));
            }
        }
        // 剔除凭证中不存在的字段
        voucherfieldscol.remove("uuid");
        // uuid, vchtemplate and oper are not voucher columns; they are filled specially below.
        voucherfieldscol.remove("vchtemplate");
        voucherfieldscol.remove("oper");

        // 如果没有任何字段，默认查询id
        if (voucherfieldscol.isEmpty()) {
            // When nothing is left, id alone is queried; otherwise id is appended when missing,
            // because rows are matched by id.
            voucherfieldscol.add("id");
        }

        String join = String.join(",", voucherfieldscol);
        // For example, fields {billno} give the column list "billno,id".
        join = voucherfieldscol.contains("id") ? join : join + ",id";
        DataSet queryDataSet = VchPlugProxy.getVoucherDataset(join, voucherids, this.taskContext);
        try {
            if (queryDataSet != null) {
                Iterator<Row> iterator = queryDataSet.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    Long vid = (Long) row.get("id");

                    // Every tracker key pointing at this voucher receives the row's values for the
                    // fields it requested.
                    for (Map.Entry<String, Long> swvs : sourcewithvoucherid.entrySet()) {
                        if (vid.equals(swvs.getValue())) {
                            String key = swvs.getKey();
                            if (customKey.get(key) != null && !customKey.get(key).isEmpty()) {
                                Map<String, Object> paramcol = customKey.get(key);
                                List<String> params = paramcol.get("voucher") != null ? (List<String>) paramcol.get("voucher") : new ArrayList<>();
                                // uuid gets a fresh random UUID, oper gets the task operator,
                                // vchtemplate is left untouched, and every other field takes the
                                // row's value.
                                for (String param : params) {
                                    // 特殊处理uuid字段
                                    if (param.equals("uuid")) {
                                        paramcol.put(param, UUID.randomUUID());
                                    } else if (param.equals("vchtemplate")) {
                                        // 模板字段不取凭证数据
                                    } else if (param.equals("oper")) {
                                        paramcol.put(param, this.taskContext.getOpr());
                                    } else {
                                        paramcol.put(param, row.get(param));
                                    }
                                }
                                customKey.put(key, paramcol);
                            }
                        }
                    }
                }
            }
        } finally {
            if (queryDataSet != null) {
                queryDataSet.close();
            }
        }
    }

    /**
     * 设置客制化唯一性控制相关的数据
     */
    private void setDapCustomKeyData(List<DynamicObject> trackersToSave) {
        // Builds each row's customkey by concatenating the custom-key values in the configured
        // order. Rows with no configured key are skipped.
        Map<String, Map<String, Object>> customKey = this.taskResult.getBookResult().getCustomKey();
        if (customKey.isEmpty()) {
            return;
        }

        if (this.taskContext.getShowInfo()) {
            logger.info("--DAP--customkey.size:" + customKey.size());
        }
        if (this.taskContext.getShowInfo()) {
            logger.info("--DAP--customkey:" + customKey);
        }
        if (this.taskContext.getShowInfo()) {
            logger.info("--DAP--trackersToSave.size:" + trackersToSave.size());
        }
        if (this.taskContext.getShowInfo()) {
            logger.info("--DAP--trackersToSave:" + trackersToSave);
        }

        for (DynamicObject tracker : trackersToSave) {
            // sourcebillid is read as a string, so the key has the same "billtype-sourcebillid"
            // shape that queryCustomKeyData used.
            String key = tracker.getString("billtype") + "-" + tracker.getString("sourcebillid");
            if (customKey.get(key) == null) {
                continue;
            }
            Map<String, Object> fieldscol = customKey.get(key);
            List<String> customuniquekey = (List<String>) fieldscol.get("customuniquekey");
            int size = customuniquekey.size();
            Map<String, String> customuniquekeyMap = new HashMap<>(size);
            // Each entry has the form "position-field" and must contain '-'. For example,
            // ["1-billno","2-uuid"] gives {"1":"billno","2":"uuid"}.
            for (String c : customuniquekey) {
                String[] split = c.split("-");
                customuniquekeyMap.put(split[0], split[1]);
            }
            StringBuilder sbf = new StringBuilder();

            // Values are concatenated for positions 1 up to the entry count, and missing positions
            // or values add nothing. For example, billno V001 and a UUID give "V001" followed by
            // the UUID text.
            for (int i = 1; i <= size; i++) {
                String param = customuniquekeyMap.get(String.valueOf(i));
                String paramValue = fieldscol.get(param) != null ? fieldscol.get(param).toString() : "";
                sbf.append(paramValue);
            }
            String customkey = sbf.length() > 0 ? sbf.toString() : "";
            tracker.set("customkey", customkey);
        }
    }

    /**
     * 根据排序设置对业务凭证与总账凭证进行分录排序
     *
     * @param bizVouchers 业务凭证
     * @param glVouchers  总账凭证
     */
    private void sortVoucherData(List<IVoucher<?>> bizVouchers, List<IVoucher<?>> glVouchers) {
        // 凭证排序
        SortVoucher((List) bizVouchers);
        // Voucher order is set first, then entry order: GL vouchers before business vouchers,
        // using the same sorter so the two kinds match.
        SortVoucher((List) glVouchers);

        // 凭证模板有分录排序规则时对分录排序
        if (taskContext.getTemplate() != null) {
            // A custom sort option takes precedence over the fixed entry order; a null sorter
            // leaves the entries unchanged.
            if (taskContext.getTemplate().getEntryNewSortOption() != null) {
                VchTplEntryNewSortOption op = taskContext.getTemplate().getEntryNewSortOption();
                IVoucherEntrySort entrySort = EntrySortFactory.getEntryNewSort(op, taskContext);
                if (entrySort != null) {
                    for (IVoucher<?> glVoucher : glVouchers) {
                        entrySort.SortVchEntryRows(glVoucher);
                    }
                    for (IVoucher<?> bizVoucher : bizVouchers) {
                        entrySort.SortVchEntryRows(bizVoucher);
                    }
                }
            } else if (taskContext.getTemplate().getEntryOrder() != null) {
                int sortType = taskContext.getTemplate().getEntryOrder().getValue();
                IVoucherEntrySort entrySort = EntrySortFactory.getEntrySort(sortType, taskContext);
                if (entrySort != null) {
                    for (IVoucher<?> glVoucher : glVouchers) {
                        entrySort.SortVchEntryRows(glVoucher);
                    }
                    for (IVoucher<?> bizVoucher : bizVouchers) {
                        entrySort.SortVchEntryRows(bizVoucher);
                    }
                }
            }
        }
    }
}
