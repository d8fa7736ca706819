/*
 * Turns the source bills of one voucher-building task into business vouchers and merges them into
 * general-ledger vouchers. DoAction works in phases over the whole batch. Each bill first gets its
 * own context and result. After that, batch function calls, assistant items, master ids, voucher
 * building, flex-data saving, cash-flow items and checks each run across all bills at once. The
 * bill context and result pairs collected in the first phase carry state from one phase to the
 * next. The task context and task result are shared by every phase and every per-bill action. Any
 * phase can set the skip flag on the task result, which makes DoAction save the report and stop
 * early.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.function.BatchFuncParser;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.flex.FlexService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.LRUCacheMap;
import kd.fi.ai.AccountView;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.builder.DapMasterIdCacheKey;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.VoucherOnlineDocument;
import kd.fi.ai.cache.DapCacheKeyBuilder;
import kd.fi.ai.function.Function;
import kd.fi.ai.function.IBatchFunctionHandler;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.context.SingleBillContext;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.builder.singlebillaction.AbstractSingleBillAction;
import kd.fi.ai.mservice.builder.singlebillaction.BuildVoucherEntry;
import kd.fi.ai.mservice.builder.singlebillaction.BuildVoucherHeader;
import kd.fi.ai.mservice.builder.singlebillaction.CheckVoucherEntry;
import kd.fi.ai.mservice.builder.singlebillaction.CheckVoucherHeader;
import kd.fi.ai.mservice.builder.singlebillaction.GetEntryFunction;
import kd.fi.ai.mservice.builder.singlebillaction.InitBillContext;
import kd.fi.ai.mservice.builder.singlebillaction.InitBillVariable;
import kd.fi.ai.mservice.builder.singlebillaction.LoadAssItems;
import kd.fi.ai.mservice.builder.singlebillaction.MergeToGLVoucher;
import kd.fi.ai.mservice.builder.singlebillaction.SelectTplGroup;
import kd.fi.ai.mservice.builder.singlebillaction.UpdateVoucherEntry;
import kd.fi.ai.mservice.builder.singlebillaction.UpdateVoucherHeader;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.util.CashFlowMainAsstUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.VoucherCashFlowUtils;
import kd.fi.bd.helper.VoucherCashFlowPresetFilterHelper;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;

/**
 * DAP生成核心算法执行类
 */
public class BuildBizVoucherAction extends AbstractSingleTaskAction {

    /**
     * The per-bill actions for the first phase. Instance field initializers run after the
     * superclass constructor returns, so these actions get the task context and result that the
     * constructor passed up.
     */
    private List<AbstractSingleBillAction> actions = CreateLogicActions();
    private static final Log log = LogFactory.getLog(BuildBizVoucherAction.class);

    // 多语言资源项缓存
    protected static final Map<String, Map<String, String>> KD_MULTI_LANG_CACHE = new LRUCacheMap<String, Map<String, String>>(16);

    /**
     * 构造方法
     *
     * @param taskContext 单任务上下文
     * @param taskResult  单任务结果
     */
    public BuildBizVoucherAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
        // The map is filled only the first time a language is seen. Later instances for the same
        // language reuse the stored strings and skip the resource lookups.
        String language = ResManager.getLanguage();
        Map<String, String> langCache = KD_MULTI_LANG_CACHE.get(language);
        if (null == langCache) {
            langCache = new HashMap<String, String>(24);
            langCache.put("BuildBizVoucherAction_0", ResManager.loadKDString("开始逐张处理业务单据，生成凭证。", "BuildBizVoucherAction_0", "fi-ai-mservice"));
            langCache.put("BuildBizVoucherAction_1", ResManager.loadKDString("开始处理业务单据（内码）：%s。", "BuildBizVoucherAction_1", "fi-ai-mservice"));
            langCache.put("BuildBizVoucherAction_2", ResManager.loadKDString("将本单DAP关系加入taskResult：%1$s，MapSize %2$s。", "BuildBizVoucherAction_2", "fi-ai-mservice"));
            langCache.put("BuildBizVoucherAction_3", ResManager.loadKDString("将本单DAP关系加入taskResult后：%1$s，taskResult getDapTrackers MapSize %2$s。", "BuildBizVoucherAction_3", "fi-ai-mservice"));
            langCache.put("BuildBizVoucherAction_4", ResManager.loadKDString("本批次业务单据处理完毕，共处理{0}张业务单据，生成{1}张业务凭证，合并为{2}张总账凭证。", "BuildBizVoucherAction_4", "fi-ai-mservice"));
            langCache.put("BuildBizVoucherAction_7", ResManager.loadKDString("核算维度不存在或者其值来源不存在，请检查凭证模板配置的核算维度及其值来源是否已被删除。", "BuildBizVoucherAction_7", "fi-ai-mservice"));
            KD_MULTI_LANG_CACHE.put(language, langCache);
        }
    }

    /**
     * Phase order is fixed. Per-bill logic actions come first, then batch functions, assistant
     * items, master ids, voucher build, flex-data saves, cash-flow update, and finally checks and
     * merge. Each later phase reads what earlier phases wrote into the shared task context and
     * result.
     */
    @Override
    protected void DoAction() {
        super.DoAction();
        String language = ResManager.getLanguage();
        WriteInfoLog(KD_MULTI_LANG_CACHE.get(language).get("BuildBizVoucherAction_0"));
        BeginNetControl();
        // Runs before the per-bill loop so that the mid-stage vouchers are already in the task
        // context when the per-bill actions run.
        loadMiddleBizVoucher();
        List<Object[]> sgBills = new ArrayList();
        // Each bill id is turned into a Long through its string form, so ids must be numeric
        // strings or numbers. A non-numeric id throws NumberFormatException before any bill is
        // processed.
        Set<Long> srcIds = taskContext.getSrcBillIds().stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toSet());
        //获取本任务单据的全部customkey
        Set<String> customKeyForTask = DapBuildVoucherCommonUtil.getAllCustomKeyForTask(srcIds, taskContext.getSourceBill().getEntityNumber());
        // Custom keys for all bills of the task are added up front, so the per-bill actions can
        // see the keys of the whole batch and not only their own bill's.
        taskContext.getDulipyCustomkeyCol().addAll(customKeyForTask);
        try {
            ThreadCache.remove("batchFunctionAvailable");
            for (Object billId : taskContext.getSrcBillIds()) {
                WriteInfoLog(String.format(KD_MULTI_LANG_CACHE.get(language).get("BuildBizVoucherAction_1"), billId.toString()));
                if (taskContext.getShowInfo()) {
                    log.info(String.format("开始处理业务单据（内码）：%s", billId.toString()));
                }
                ISingleBillContext billContext = CreateBillContext(billId);
                SingleBillResult billResult = CreateBillResult();
                // Index 0 holds the bill context and index 1 the bill result. Every later phase
                // casts the pair elements back in this layout.
                sgBills.add(new Object[]{billContext, billResult});
                for (AbstractSingleBillAction action : actions) {
                    action.Do(billContext, billResult);
                    // Any action can stop the whole task. The report is saved under "gl" and the
                    // method returns at once, so later bills are never started. The outer finally
                    // still calls CommitNetControl.
                    if (taskResult.isSkipNextAction()) {
                        context.getReporter().SaveReoprt("gl");
                        return;
                    }
                }
            }
            // Runs only after every bill has passed GetEntryFunction, so the function calls
            // collected from all bills are executed together in one batch.
            batchCallFunction();
            if (taskResult.isSkipNextAction()) {
                context.getReporter().SaveReoprt("gl");
                return;
            }
            try {
                // Marks batch-function results as available for everything in this try block. The
                // finally below removes the marker even when an exception is thrown or the method
                // returns early.
                ThreadCache.put("batchFunctionAvailable", "batchFunctionAvailable");
                // Must run before LoadAssItems, because it puts the manual-tally assistant maps
                // into the task context that the per-bill item loading may use.
                manualtallyBillSpecial();
                List<AbstractSingleBillAction> itemActs = createAssItemActions();
                for (Object[] sgBill : sgBills) {
                    ISingleBillContext billContext = (ISingleBillContext) sgBill[0];
                    SingleBillResult billResult = (SingleBillResult) sgBill[1];
                    for (AbstractSingleBillAction action : itemActs) {
                        action.Do(billContext, billResult);
                        if (taskResult.isSkipNextAction()) {
                            context.getReporter().SaveReoprt("gl");
                            return;
                        }
                    }
                }
                // 提前按entityNumber一次性加载所有MasterId
                Map<String, Map<Long, DynamicObject>> batchCollectDO = batchLoadMasterIdWithNoPerm(language);
                if (taskResult.isSkipNextAction()) {
                    context.getReporter().SaveReoprt("gl");
                    return;
                }
                // Both loaders take the same map of queried rows. Each writes its own cache in the
                // build context, so their order between them does not matter. They must both
                // finish before the build actions run.
                batchLoadAssMasterId(batchCollectDO);
                batchLoadAccFactorMasterId(batchCollectDO);
                //生成相关DO对象
                List<AbstractSingleBillAction> buildActs = createBuildActions();
                for (Object[] sgBill : sgBills) {
                    ISingleBillContext billContext = (ISingleBillContext) sgBill[0];
                    SingleBillResult billResult = (SingleBillResult) sgBill[1];
                    for (AbstractSingleBillAction action : buildActs) {
                        action.Do(billContext, billResult);
                    }
                }
                //批量加载扩展字段值
                batchLoadExtFieldValue(sgBills);
                //批量保存核算项目，并赋值给凭证分录
                batchLoadGrp(sgBills);
                // 批量保存模型核算项目
                batchLoadIllusGrp(sgBills);
                //更新凭证分录并设置现金流量项目
                updateVoucherEntry(sgBills);
                //再次批量保存核算项目
                batchLoadGrp(sgBills);

                // Check, header update and merge happen last. They see fully built entries with
                // saved group ids and cash-flow items.
                List<AbstractSingleBillAction> acts = CreateCheckActions();
                for (Object[] sgBill : sgBills) {
                    ISingleBillContext billContext = (ISingleBillContext) sgBill[0];
                    SingleBillResult billResult = (SingleBillResult) sgBill[1];
                    Object billId = billContext.getSrcBillId();
                    for (AbstractSingleBillAction action : acts) {
                        action.Do(billContext, billResult);
                    }
                    // A bill that the check phase marked as skipped may still have left its
                    // voucher and trackers in the task result from earlier steps. Both are
                    // removed, the voucher by its temporary guid and the trackers by the source
                    // bill id.
                    if (billResult.isSkipBuildBizVch() && billResult.getNewBizVoucher() != null) {
                        taskResult.getDapTrackers().remove(billContext.getSrcBillId());
                        taskResult.getNewBizVouchers().remove(billResult.getNewBizVoucher().getTmpGuid());
                    }
                    // Only bills that are not skipped add their voucher and their DAP tracker
                    // relations to the task result. The per-bill trackers are merged in with
                    // putAll, so a key already present is overwritten.
                    if (!billResult.isSkipBuildBizVch()) {
                        BizVoucher bizVoucher = billResult.getNewBizVoucher();
                        taskResult.getNewBizVouchers().put(bizVoucher.getTmpGuid(), bizVoucher);
                        if (taskContext.getShowInfo()) {
                            log.info(String.format("将本单DAP关系加入taskResult：%1$s,MapSize %2$s", billId.toString(), billResult.getDapTrackers().size()));
                        }
                        taskResult.getDapTrackers().putAll(billResult.getDapTrackers());
                        if (taskContext.getShowInfo()) {
                            log.info(String.format("将本单DAP关系加入taskResult后：%1$s, taskResult getDapTrackers MapSize %2$s。", billId.toString(), taskResult.getDapTrackers().size()));
                        }
                    }
                    // Progress is reported for every bill, including skipped ones, so the progress
                    // count reaches the number of bills in the batch.
                    context.getProgresser().FinishSingleBill(billId);
                }
            } finally {
                ThreadCache.remove("batchFunctionAvailable");
            }
        } catch (Throwable e) {
            WriteErrorLog(e.getMessage());
            throw e;
        } finally {
            CommitNetControl();
        }
        // The summary placeholders {0}, {1} and {2} are filled by MessageFormat. For example, 3
        // bills, 3 business vouchers and 1 general-ledger voucher fill them with 3, 3 and 1.
        // MessageFormat also groups large numbers by locale, for example 1,000.
        String message = KD_MULTI_LANG_CACHE.get(language).get("BuildBizVoucherAction_4");
        message = MessageFormat.format(message, taskContext.getSrcBillIds().size(), taskResult.getNewBizVouchers().size(), taskResult.getNewGLVouchers().size());
        if (taskContext.getShowInfo()) {
            log.info("--DAP--" + message);
        }
        WriteInfoLog(message);
    }

    /**
     * 手工记账单特殊处理，需要更新取核算项目
     */
    private void manualtallyBillSpecial() {
        // Applies only to the manual tally bill entity, whatever the case of its name. For other
        // bill types, nothing is written to the context here.
        if ("fr_manualtallybill".equalsIgnoreCase(taskContext.getSrcEntityType().getName())) {
            // When the template selected no rows from the tally entry entity, the assistant maps
            // are left unset.
            SelectedSourceEntity sourceEntity = taskResult.getSelectedEntities().get("tallyentryentity");
            if (sourceEntity != null) {
                DynamicProperty entryPkProp = sourceEntity.getEntryPKProperty();
                Collection<List<DynamicObject>> rowsColl = sourceEntity.getSourceRows().values();
                // Collects the primary keys of every selected tally entry across all bills, so
                // that each remote service is called only once per batch. The cast expects the
                // entry key to be a Long.
                Set<Long> entryIds = new HashSet<>(128);
                for (List<DynamicObject> rows : rowsColl) {
                    entryIds.addAll(rows.stream().map(d -> (Long) entryPkProp.getValueFast(d)).collect(Collectors.toSet()));
                }
                // Both maps are keyed by tally entry id. Each value maps assistant field names to
                // values, as returned by the remote ManualTallyDataService.
                Map<Long, Map<String, Object>> accAssMap = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                        "fi", "fr", "ManualTallyDataService", "getEntryAsstact", new Object[]{entryIds});

                Map<Long, Map<String, Object>> cfMainAssMap = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                        "fi", "fr", "ManualTallyDataService", "getEntryMainAsstact", new Object[]{entryIds});

                // A null reply leaves the context's earlier map in place and does not replace it.
                if (accAssMap != null) {
                    taskContext.setAccAssMap(accAssMap);
                }
                if (cfMainAssMap != null) {
                    // The main cash-flow amount, the original amount and the currency keys are
                    // removed from every entry's map. Only the remaining keys reach the context's
                    // main cash-flow assistant map.
                    final Set<String> keysToRemove = new HashSet<>(Arrays.asList("maincfamount", "cashflowcurrencyid", "maincforiamount"));
                    cfMainAssMap.forEach((k, v) -> v.keySet().removeAll(keysToRemove));
                    taskContext.setCfMainAssMap(cfMainAssMap);
                }
            }
        }
    }

    /**
     * 加载记账节点保存的中间业务凭证
     */
    private void loadMiddleBizVoucher() {
        // Only runs when the task builds from vouchers saved by an earlier bookkeeping step.
        // Otherwise the mid-voucher map is left untouched.
        if (taskContext.isBuildBizvoucherFromMidle()) {
            List<Long> bizVoucherIds = new ArrayList<>(8);
            List<QFilter> qfilters = new ArrayList<>(8);
            // A mid voucher counts only if it matches this task's bills, voucher template, source
            // bill type, accounting org, book type and both operation codes.
            qfilters.add(new QFilter("sourcebillid", "in", taskContext.getSrcBillIds()));
            qfilters.add(new QFilter("vchtemplateid", "=", Long.parseLong(taskContext.getTemplate().getId())));
            qfilters.add(new QFilter("billtype.id", "=", taskContext.getTemplate().getSourceBill()));
            qfilters.add(new QFilter("org.id", "=", taskContext.getBookInfo().getAcctOrgId()));
            qfilters.add(new QFilter("booktype.id", "=", taskContext.getBookInfo().getBookTypeId()));
            qfilters.add(new QFilter("opr", "=", taskContext.getOpr()));
            qfilters.add(new QFilter("reoper", "=", taskContext.getReOper()));
            // The try-with-resources closes the DataSet even when reading a row fails.
            try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "ai_midlebizvoucher",
                    "id,bizvoucherid", qfilters.toArray(new QFilter[0]), null)) {
                for (Row row : ds) {
                    bizVoucherIds.add(row.getLong("bizvoucherid"));
                }
            }
            IDataEntityType bizVoucherType = OrmUtils.getDataEntityType(BizVoucher.class);
            // With no matching mid vouchers the id array is empty, and the loop below then adds
            // nothing.
            Object[] bizVouchers = BusinessDataServiceHelper.load(bizVoucherIds.toArray(), bizVoucherType);
            for (Object bv : bizVouchers) {
                BizVoucher b = (BizVoucher) bv;
                // Keyed by source bill id. If several mid vouchers belong to the same bill, the
                // one loaded last wins.
                taskContext.getMidBizVoucher().put(b.getSourceBillId(), b);
            }
        }
    }

    /**
     * 更新凭证分录，并为分录设置现金流量主表项目和附表项目
     */
    private void updateVoucherEntry(List<Object[]> sgBills) {
        // One UpdateVoucherEntry action is reused for every bill in the batch.
        AbstractSingleBillAction updateVoucherEntryAction = new UpdateVoucherEntry(taskContext, taskResult);
        // Collects preset cash-flow requests that the per-row cache lookups could not resolve.
        // They are sent to the server in one batch call after the first pass.
        Set<PresetCashFlowItemParam> items = new HashSet<>(8);
        // Decides once per batch whether preset cash-flow items should be looked up for this
        // source bill entity. When it is false, rows without items are left empty and nothing is
        // queued.
        boolean needCashFlowPreset = VoucherCashFlowPresetFilterHelper.needPresetForSave("4", taskContext.getSourceBill().getEntityNumber());
        for (Object[] sgBill : sgBills) {
            SingleBillResult billResult = (SingleBillResult) sgBill[1];
            if (billResult.isSkipBuildBizVch()) {
                continue;
            }
            ISingleBillContext billContext = (ISingleBillContext) sgBill[0];
            // Entries are updated before cash-flow items are set, so the item lookups below see
            // the updated account, assistant group and amounts.
            updateVoucherEntryAction.Do(billContext, billResult);
            //给主表/附表项目赋值
            BizVoucher voucherHeader = billResult.getNewBizVoucher();
            if (voucherHeader == null) {
                continue;
            }
            List<BizVoucherEntry> allRows = voucherHeader.getEntryRows();
            // Both flags depend on the voucher's org and booked date, so they are worked out once
            // per voucher and not once per row.
            boolean isLocalSet = CashflowLocalSetUtil.isLocalSetThread(voucherHeader.getOrgId(), voucherHeader.getBookedDate());
            boolean isCalcCashOri = VoucherCashFlowUtils.isCalcCashOriThread(voucherHeader.getOrgId(), taskContext.getBookInfo().getBookTypeId(), voucherHeader.getBookedDate());
            PresetCashFlowItemParam item = null;
            AccountView account = null;
            if (taskContext.getShowInfo()) {
                log.info("--DAP--this.taskContext.getBookInfo().isNeed_del_cashFlowItem():" + taskContext.getBookInfo().isNeed_del_cashFlowItem());
            }
            for (BizVoucherEntry row : allRows) {
                Long accountID = row.getAccountId();
                AccountView accountView = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(), accountID);
                // When the account is loaded and its accheck flag is false, the expiry date and
                // business number are cleared from the row. An account that cannot be loaded
                // leaves both values unchanged.
                if (accountView != null && !accountView.isAccheck()) {
                    row.setExpireDate(null);
                    row.setBusinessNum(null);
                }
                // Rows whose local debit and local credit are both zero get no cash-flow items. In
                // this pass they also are not queued for the batch lookup.
                if (BuildHelper.isEquals(row.getLocalDebit(), BigDecimal.ZERO) && BuildHelper.isEquals(row.getLocalCredit(), BigDecimal.ZERO)) {
                    continue;
                }
                Long maincfitemID = 0L;
                // Only rows without a main item, and only when presets are needed, try the preset
                // cache with item type "1". A result of 0 means the cache had no match, and the
                // row may then be queued below.
                if (row.getMaincfitemID() == 0L && needCashFlowPreset) {
                    maincfitemID = BaseDataLoader.loadPresetCfItemFromCache(context, voucherHeader.getOrgId(),
                            row.getAccountId(), row.getAssgrpId(), row.getDcDirectory(), "1");
                } else {
                    maincfitemID = row.getMaincfitemID();
                }
                if (taskContext.getShowInfo()) {
                    log.info("--DAP--startToSetMaincfItem--ThreadCache--maincfitemID:" + maincfitemID + "; rowId:" + row.getEntryId());
                }
                Long supcfitemID = 0L;
                // Same as for the main item, but with item type "3". In the second pass, type "1"
                // is used for main items and "3" for supplementary items.
                if (row.getSupcfitemID() == 0L && needCashFlowPreset) {
                    supcfitemID = BaseDataLoader.loadPresetCfItemFromCache(context, voucherHeader.getOrgId(),
                            row.getAccountId(), row.getAssgrpId(), row.getDcDirectory(), "3");
                } else {
                    supcfitemID = row.getSupcfitemID();
                }
                if (taskContext.getShowInfo()) {
                    log.info("--DAP--startToSetSupcfItem--ThreadCache--SupcfitemID:" + supcfitemID);
                }

                // A main item is applied only if the book does not ask for cash-flow items to be
                // deleted. The main amount is set right away so that setSupAmount, called later
                // for the same row, can read it.
                if (maincfitemID != 0L && !taskContext.getBookInfo().isNeed_del_cashFlowItem()) {
                    row.setMaincfitemID(maincfitemID);
                    setMainAmount(row, isLocalSet, isCalcCashOri);
                    // The main cash-flow assistant is worked out from the account assistant only
                    // when the row has neither a saved main group id nor pending main flex data.
                    // Existing values are never overwritten here.
                    if (row.getMaincfassgrp() == 0L && row.getMainGrpFlexData() == null) {
                        new CashFlowMainAsstUtil(row, maincfitemID, this.taskContext).getMainAsstFromAcctAsst();
                    }
                } else if (!taskContext.getBookInfo().isNeed_del_cashFlowItem() && needCashFlowPreset) {
                    account = BaseDataLoader.loadAccount(context, row.getAccountId());
                    item = new PresetCashFlowItemParam();
                    item.setAcctLongnumber(account.getLongNumber());
                    item.setAssgrp(row.getAssgrpId());
                    item.setDc(row.getDcDirectory() + "");
                    item.setItemType("1");
                    item.setAcctId(row.getAccountId());
                    items.add(item);
                }
                // Unlike the main item, the supplementary item is applied even when the book asks
                // for cash-flow items to be deleted.
                if (supcfitemID != 0L) {
                    row.setSupcfitemID(supcfitemID);
                    setSupAmount(row, isLocalSet, isCalcCashOri);
                } else {
                    // When presets are not needed, a row without a supplementary item is left as
                    // it is and nothing is queued.
                    if (!needCashFlowPreset) {
                        continue;
                    }
                    account = BaseDataLoader.loadAccount(this.context, row.getAccountId());
                    item = new PresetCashFlowItemParam();
                    item.setAcctLongnumber(account.getLongNumber());
                    item.setAssgrp(row.getAssgrpId());
                    item.setDc(row.getDcDirectory() + "");
                    item.setItemType("3");
                    item.setAcctId(row.getAccountId());
                    items.add(item);
                }
            }
        }

        // The second pass runs only when at least one request was queued. It goes over every
        // voucher again and fills only the rows that are still empty after the first pass.
        if (items.size() > 0) {
            // One server call resolves all queued requests for the task's accounting org and the
            // template's account table.
            Map<String, Long> cfItemIDs = BaseDataLoader.batchLoadPresetCfItemID(this.context, this.taskContext.getBookInfo().getAcctOrgId(), this.taskContext.getTemplate().getAcctTableId(), items);
            if (this.taskContext.getShowInfo()) {
                log.info("--DAP--setMaincfitemInfo--cfItemIDs:" + cfItemIDs);
            }

            for (Object[] sgBill : sgBills) {
                SingleBillResult billResult = (SingleBillResult) sgBill[1];
                if (billResult.isSkipBuildBizVch()) {
                    continue;
                }
                BizVoucher voucherHeader = billResult.getNewBizVoucher();
                if (voucherHeader == null) {
                    continue;
                }

                List<BizVoucherEntry> allRows = voucherHeader.getEntryRows();
                boolean isLocalSet = CashflowLocalSetUtil.isLocalSetThread(voucherHeader.getOrgId(), voucherHeader.getBookedDate());
                boolean isCalcCashOri = VoucherCashFlowUtils.isCalcCashOriThread(voucherHeader.getOrgId(), this.taskContext.getBookInfo().getBookTypeId(), voucherHeader.getBookedDate());

                for (BizVoucherEntry row : allRows) {
                    Long accountID = row.getAccountId();
                    AccountView accountView = BaseDataLoader.loadAccount(this.taskContext.getBuildVchContext(), accountID);
                    // The accheck cleanup repeats for every row, because this pass goes over all
                    // rows again, including rows the first pass skipped as zero.
                    if (accountView != null && !accountView.isAccheck()) {
                        row.setExpireDate(null);
                        row.setBusinessNum(null);
                    }

                    boolean isZeroAmount = BuildHelper.isEquals(row.getLocalDebit(), BigDecimal.ZERO) && BuildHelper.isEquals(row.getLocalCredit(), BigDecimal.ZERO);
                    // The key is the plain concatenation of org id, account id, assistant group id
                    // and direction, with no separator. For example, org 100, account 200, group 0
                    // and direction 1 give "10020001". The main lookup then appends "1" to make
                    // "100200011", and the supplementary lookup appends "3".
                    String key = "" + voucherHeader.getOrgId() + row.getAccountId() + row.getAssgrpId() + row.getDcDirectory();
                    String key_main = key + "1";
                    String key_sup = key + "3";
                    // Fills the main item only for non-zero rows that still have none, that got a
                    // batch result, and whose book does not ask for deletion. Here the main
                    // assistant is worked out before the amount is set.
                    if (!isZeroAmount && row.getMaincfitemID() == 0L && cfItemIDs.get(key_main) != null && !this.taskContext.getBookInfo().isNeed_del_cashFlowItem()) {
                        row.setMaincfitemID(cfItemIDs.get(key_main).longValue());
                        new CashFlowMainAsstUtil(row, cfItemIDs.get(key_main).longValue(), this.taskContext).getMainAsstFromAcctAsst();
                        this.setMainAmount(row, isLocalSet, isCalcCashOri);
                    }

                    // Rows given a supplementary item in the first pass keep it, because only rows
                    // still at 0 are filled here.
                    if (!isZeroAmount && row.getSupcfitemID() == 0L && cfItemIDs.get(key_sup) != null) {
                        row.setSupcfitemID(cfItemIDs.get(key_sup).longValue());
                        if (this.taskContext.getShowInfo()) {
                            log.info("--DAP--batchLoadPresetCfItemID--supcfitemID:" + cfItemIDs.get(key_sup) + ";rowId:" + row.getEntryId());
                        }

                        if (row.getSupcfitemID() != 0L) {
                            this.setSupAmount(row, isLocalSet, isCalcCashOri);
                        }
                    }
                }
            }
        }
    }


    /**
     * 批量保存模型核算项目
     */
    protected void batchLoadIllusGrp(List<Object[]> sgBills) {
        // Collects the illus flex data of every built voucher entry so that it can be saved in
        // batches and not once per entry.
        List<FlexEntireData> illusflexList = new ArrayList<>(8);
        for (Object[] sgBill : sgBills) {
            SingleBillResult billResult = (SingleBillResult) sgBill[1];
            if (billResult.isSkipBuildBizVch()) {
                continue;
            }
            BizVoucher bv = billResult.getNewBizVoucher();
            if (bv != null) {
                for (BizVoucherEntry be : bv.getEntryRows()) {
                    if (be.getIllusFlexData() != null) {
                        illusflexList.add(be.getIllusFlexData());
                    }
                }
            }
        }
        // When no entry carries illus flex data, nothing is saved and the entries are not touched.
        if (illusflexList.size() == 0) {
            return;
        }
        // Each flex record goes through checkFlexEntireData before saving, and the list is
        // replaced with the returned objects.
        illusflexList = illusflexList.stream().map(m -> BaseDataLoader.checkFlexEntireData(m)).collect(Collectors.toList());
        int saveSize = taskContext.getFlexDataSaveBatchSize();
        // The lock is on the class, so within one JVM all tasks save flex data one at a time, both
        // here and in batchLoadGrp. Batch size comes from the task context.
        synchronized (BuildBizVoucherAction.class) {
            List<List<FlexEntireData>> splitBatch = DapBuildVoucherCommonUtil.splitbatch(illusflexList, saveSize);
            for (List<FlexEntireData> batch : splitBatch) {
                try {
                    // A failed batch is retried exactly once with the same data. If the retry also
                    // fails, that exception leaves the method and DoAction rethrows it.
                    FlexService.batchSaveFlexData(101, batch);
                } catch (Exception e) {
                    // 保存失败时重试一次
                    FlexService.batchSaveFlexData(101, batch);
                }
            }
        }
        // After the save, each entry's id is read from its own flex object. A nonzero id becomes
        // the entry's illus group id. The flex object is then cleared, so a later call does not
        // save it again.
        for (Object[] sgBill : sgBills) {
            SingleBillResult billResult = (SingleBillResult) sgBill[1];
            if (billResult.isSkipBuildBizVch()) {
                continue;
            }
            BizVoucher bv = billResult.getNewBizVoucher();
            if (bv != null) {
                for (BizVoucherEntry be : bv.getEntryRows()) {
                    if (be.getIllusFlexData() != null) {
                        long id = be.getIllusFlexData().getId();
                        if (id != 0L) {
                            be.setIllusGrpId(id);
                        }
                        be.setIllusFlexData(null);
                    }
                }
            }
        }
    }

    /**
     * 批量保存核算项目，并赋值给凭证分录
     */
    private void batchLoadGrp(List<Object[]> sgBills) {
        // Both the account assistant flex data and the main cash-flow assistant flex data go into
        // one list. They are saved together in the same batches.
        List<FlexEntireData> flexList = new ArrayList<>(8);
        for (Object[] sgBill : sgBills) {
            SingleBillResult billResult = (SingleBillResult) sgBill[1];
            if (billResult.isSkipBuildBizVch()) {
                continue;
            }
            BizVoucher bv = billResult.getNewBizVoucher();
            if (bv != null) {
                for (BizVoucherEntry be : bv.getEntryRows()) {
                    if (be.getGrpFlexData() != null) {
                        flexList.add(be.getGrpFlexData());
                    }
                    if (be.getMainGrpFlexData() != null) {
                        flexList.add(be.getMainGrpFlexData());
                    }
                }
            }
        }
        // With nothing to save, the method returns early and the entries keep their current group
        // ids.
        if (flexList.size() == 0) {
            return;
        }
        flexList = flexList.stream().map(m -> BaseDataLoader.checkFlexEntireData(m)).collect(Collectors.toList());
        int saveSize = taskContext.getFlexDataSaveBatchSize();
        // 串行分批保存核算项目
        synchronized (BuildBizVoucherAction.class) {
            List<List<FlexEntireData>> splitBatch = DapBuildVoucherCommonUtil.splitbatch(flexList, saveSize);
            for (List<FlexEntireData> batch : splitBatch) {
                try {
                    FlexService.batchSaveFlexData(2, batch);
                } catch (Exception e) {
                    // 保存失败时重试一次
                    FlexService.batchSaveFlexData(2, batch);
                }
            }
        }
        for (Object[] sgBill : sgBills) {
            SingleBillResult billResult = (SingleBillResult) sgBill[1];
            if (billResult.isSkipBuildBizVch()) {
                continue;
            }
            BizVoucher bv = billResult.getNewBizVoucher();
            if (bv != null) {
                for (BizVoucherEntry be : bv.getEntryRows()) {
                    // The main cash-flow group id is copied even when it is 0. The account group
                    // id below is copied only when it is nonzero, so a 0 id keeps the entry's
                    // earlier assistant group.
                    if (be.getMainGrpFlexData() != null) {
                        be.setMaincfassgrp(be.getMainGrpFlexData().getId());
                        be.setMainGrpFlexData(null);
                    }
                    if (be.getGrpFlexData() != null) {
                        long assgrpid = be.getGrpFlexData().getId();
                        if (assgrpid != 0L) {
                            // The account assistant context also stores the group id as a string,
                            // for example 12345 becomes "12345".
                            be.setAssgrpId(assgrpid);
                            be.setAcctItemsContext(Long.toString(assgrpid));
                        }
                        be.setGrpFlexData(null);
                    }
                }
            }
        }
    }

    /**
     * 批量加载核算项目MasterId
     */
    private Map<String, Map<Long, DynamicObject>> batchLoadMasterIdWithNoPerm(String language) {
        // Entities are taken from the assistant-item map only. Factor ids are queried only when
        // their entity key also appears here. A factor key without a matching assistant key is
        // never queried, so batchLoadAccFactorMasterId finds no rows for it and caches 0.
        Map<String, Set<Long>> assItemMaps = taskContext.getNewAssItemMasterIDs();
        Map<String, Set<Long>> accFactorItemMaps = taskContext.getNewAccFactorMasterIDs();
        Map<String, Map<Long, DynamicObject>> batchCollectMID = new HashMap<>();
        // Builds a map from entity key to row id to queried row. The queries skip permission
        // checks; permission is applied later through queryNoPermMasterId.
        for (Map.Entry<String, Set<Long>> assItemEntry : assItemMaps.entrySet()) {
            String assEntityKey = assItemEntry.getKey();
            // An empty key or the text "null" means the template points to an assistant dimension
            // or value source that cannot be resolved. An error is reported, the task is told to
            // skip, and null is returned.
            if (assEntityKey == null || assEntityKey.isEmpty() || "null".equalsIgnoreCase(assEntityKey)) {
                context.getReporter().AddErrorReport(taskContext.getBookInfo(),
                        taskContext.getSourceBill(),
                        0L,
                        null,
                        (taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId()),
                        VoucherCheckItem.AcctItem,
                        VoucherErrLevel.Error,
                        String.format(KD_MULTI_LANG_CACHE.get(language).get("BuildBizVoucherAction_7")),
                        taskContext.getBuildType(),
                        taskContext.getBookInfo().getBuildVoucherType().getValue() + "",
                        VoucherOnlineDocument.ASST_ERROR
                );
                taskResult.setSkipNextAction(true);
                return null;
            }
            Set<Long> assIdSet = assItemEntry.getValue();
            if (assIdSet == null) {
                // This fresh set is not stored back in the context. When the context already holds
                // a set, the addAll below adds the factor ids into that same set object, and
                // batchLoadAssMasterId later walks the enlarged set.
                assIdSet = new HashSet<>();
            }
            // 核算维度和核算项的ID一并查询
            Set<Long> accFactorIdSet = accFactorItemMaps.getOrDefault(assEntityKey, Collections.emptySet());
            assIdSet.addAll(accFactorIdSet);
            if (assIdSet.isEmpty()) {
                continue;
            }
            StringBuilder selectSql = new StringBuilder();
            selectSql.append("id");
            BasedataEntityType entityType;
            try {
                // Entity types are cached in the task context by key. A lookup failure, for
                // example for a deleted entity, is reported the same way as an empty key, and the
                // method returns null.
                entityType = (BasedataEntityType) taskContext.getBaseDateEntityTypeCache().computeIfAbsent(assEntityKey, EntityMetadataCache::getDataEntityType);
            } catch (Exception exception) {
                context.getReporter().AddErrorReport(taskContext.getBookInfo(),
                        taskContext.getSourceBill(),
                        0L,
                        null,
                        (taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId()),
                        VoucherCheckItem.AcctItem,
                        VoucherErrLevel.Error,
                        String.format(KD_MULTI_LANG_CACHE.get(language).get("BuildBizVoucherAction_7")),
                        taskContext.getBuildType(),
                        taskContext.getBookInfo().getBuildVoucherType().getValue() + "",
                        VoucherOnlineDocument.ASST_ERROR
                );
                taskResult.setSkipNextAction(true);
                WriteErrorLog(exception);
                return null;
            }
            // 有主数据ID的基础资料需查masterid
            boolean noMasterId = 0 == entityType.getMasteridType();
            if (!noMasterId) {
                selectSql.append(",").append("masterid");
            }
            // The select list grows with the entity. For example, an entity with a master id and a
            // long number selects "id,masterid,longnumber". Assistant data also adds "group.id".
            boolean containLongNumber = BaseDataLoader.entityHasLongNumber(taskContext, assEntityKey);
            if (containLongNumber) {
                selectSql.append(",").append("longnumber");
            }
            // 辅助资料，需要查分组
            boolean isAssData = "bos_assistantdata_detail".equals(assEntityKey);
            if (isAssData) {
                selectSql.append(",").append("group.id");
            }
            // Entities without a master id and the three account entities are queried in one
            // statement, whatever the number of ids.
            if (noMasterId
                    || "bd_accountbanks".equalsIgnoreCase(assEntityKey)
                    || "cas_accountcash".equalsIgnoreCase(assEntityKey)
                    || "am_accountbank".equalsIgnoreCase(assEntityKey)
            ) {
                DynamicObjectCollection idQueryCol = QueryServiceHelper.query(assEntityKey, selectSql.toString(), new QFilter[]{new QFilter("id", "in", assIdSet)});
                // The rows are keyed by id. Ids that matched no row are simply missing from the
                // map, and the loaders below treat them as unresolved.
                Map<Long, DynamicObject> queryData = idQueryCol.stream().collect(Collectors.toMap(dyObj -> dyObj.getLong("id"), dyObj -> dyObj));
                Map<Long, DynamicObject> id2Do = batchCollectMID.computeIfAbsent(assEntityKey, (key) -> new HashMap<>());
                id2Do.putAll(queryData);
            } else {
                // 超过2000条时分批查询
                if (assIdSet.size() > 2000) {
                    List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(assIdSet, 1000);
                    for (Set<Long> s : splitSet) {
                        Map<Long, DynamicObject> splitQueryData = QueryServiceHelper.query(assEntityKey, selectSql.toString(), new QFilter[]{new QFilter("id", "in", s)})
                                .stream().collect(Collectors.toMap(dyObj -> dyObj.getLong("id"), dyObj -> dyObj));
                        Map<Long, DynamicObject> id2Do = batchCollectMID.computeIfAbsent(assEntityKey, (key) -> new HashMap<>());
                        id2Do.putAll(splitQueryData);
                    }
                } else {
                    Map<Long, DynamicObject> queryData = QueryServiceHelper.query(assEntityKey, selectSql.toString(), new QFilter[]{new QFilter("id", "in", assIdSet)})
                            .stream().collect(Collectors.toMap(dyObj -> dyObj.getLong("id"), dyObj -> dyObj));
                    Map<Long, DynamicObject> id2Do = batchCollectMID.computeIfAbsent(assEntityKey, (key) -> new HashMap<>());
                    id2Do.putAll(queryData);
                }
            }
        }
        return batchCollectMID;
    }

    /**
     * Fills the build context's master-id cache for assistant items. The key is entity, id and
     * accounting org. A value of 0 means unresolved or no permission; otherwise the value is the
     * master id, or the id itself for entities without master ids.
     */
    private void batchLoadAssMasterId(Map<String, Map<Long, DynamicObject>> batchCollectDO) {
        Map<String, Set<Long>> assItemMaps = taskContext.getNewAssItemMasterIDs();
        IBuildVchContext buildvchContext = taskContext.getBuildVchContext();
        Map<String, Long> masterIdCache = buildvchContext.getNewAcctItemMasterIDCache();
        long acctOrgId = taskContext.getBookInfo().getAcctOrgId();
        for (Map.Entry<String, Set<Long>> assItemEntry : assItemMaps.entrySet()) {
            String assEntityKey = assItemEntry.getKey();
            if (assEntityKey == null || assEntityKey.isEmpty() || "null".equalsIgnoreCase(assEntityKey)) {
                continue;
            }
            Set<Long> assIdSet = assItemEntry.getValue();
            if (assIdSet == null || assIdSet.isEmpty()) {
                continue;
            }
            Map<Long, DynamicObject> id2DyObj = batchCollectDO.get(assEntityKey);
            // When no row came back for the entity, every requested id is cached as 0, so later
            // lookups find an answer and do not query again.
            if (id2DyObj == null || id2DyObj.isEmpty()) {
                for (Long assId : assIdSet) {
                    DapMasterIdCacheKey cacheKey = new DapMasterIdCacheKey().setEntityKey(assEntityKey).setId(assId).setOrgId(acctOrgId);
                    masterIdCache.put(cacheKey.toString(), 0L);
                }
                continue;
            }
            BasedataEntityType entityType = (BasedataEntityType) taskContext.getBaseDateEntityTypeCache().computeIfAbsent(assEntityKey, EntityMetadataCache::getDataEntityType);
            boolean noMasterId = 0 == entityType.getMasteridType();
            boolean isAssData = "bos_assistantdata_detail".equals(assEntityKey);
            // 无主数据ID或账户类资料不查权限
            if (noMasterId
                    || "bd_accountbanks".equalsIgnoreCase(assEntityKey)
                    || "cas_accountcash".equalsIgnoreCase(assEntityKey)
                    || "am_accountbank".equalsIgnoreCase(assEntityKey)
            ) {
                for (Long assId : assIdSet) {
                    DapMasterIdCacheKey cacheKey = new DapMasterIdCacheKey().setEntityKey(assEntityKey).setId(assId).setOrgId(acctOrgId);
                    DynamicObject baseData = id2DyObj.get(assId);
                    if (baseData == null) {
                        masterIdCache.put(cacheKey.toString(), 0L);
                    } else {
                        masterIdCache.put(cacheKey.toString(), assId);
                    }
                }
                continue;
            }
            Map<Long, Long> id2MasterId = new HashMap<>();
            Map<Long, Set<Long>> grpId2MasterId = new HashMap<>();
            // Gathers id-to-master-id pairs for the permission check. For assistant data it also
            // groups the master ids by their group id, so each group can be checked with its own
            // filter.
            for (Long assId : assIdSet) {
                DynamicObject baseData = id2DyObj.get(assId);
                long masterId = 0L;
                if (baseData != null) {
                    masterId = baseData.getLong("masterid");
                }
                if (masterId == 0L) {
                    // Ids with no row or a zero masterid are cached as 0. This key has no group
                    // id, unlike the keys written after the permission check.
                    DapMasterIdCacheKey cacheKey = new DapMasterIdCacheKey().setEntityKey(assEntityKey).setId(assId).setOrgId(acctOrgId);
                    masterIdCache.put(cacheKey.toString(), 0L);
                    continue;
                }
                id2MasterId.put(assId, masterId);
                if (isAssData) {
                    long groupId = baseData.getLong("group.id");
                    Set<Long> groupMasterIds = grpId2MasterId.computeIfAbsent(groupId, (key) -> new HashSet<>());
                    groupMasterIds.add(masterId);
                }
            }
            if (id2MasterId.isEmpty()) {
                continue;
            }
            Set<Long> noPermIds = queryNoPermMasterId(assEntityKey, acctOrgId, id2MasterId, grpId2MasterId);
            for (Map.Entry<Long, Long> i2m : id2MasterId.entrySet()) {
                Long assId = i2m.getKey();
                Long assMasterId = i2m.getValue();
                DapMasterIdCacheKey cacheKey = new DapMasterIdCacheKey().setEntityKey(assEntityKey).setId(assId).setOrgId(acctOrgId);
                DynamicObject baseData = id2DyObj.get(assId);
                // For assistant data the final cache key also carries the row's group id, so the
                // same id under different groups gets separate entries.
                if (isAssData && baseData != null) {
                    cacheKey.setGroupId(baseData.getLong("group.id"));
                }
                // A master id is kept only if the accounting org may use it. Master ids the
                // permission query did not return are cached as 0.
                if (noPermIds.isEmpty() || !noPermIds.contains(assMasterId)) {
                    masterIdCache.put(cacheKey.toString(), assMasterId);
                } else {
                    masterIdCache.put(cacheKey.toString(), 0L);
                }
            }
        }
    }

    /**
     * 查权限获取无权限的MasterId
     */
    private Set<Long> queryNoPermMasterId(String assEntityKey, long acctOrgId, Map<Long, Long> id2MasterId, Map<Long, Set<Long>> grpId2MasterId) {
        // Every master id starts out as unpermitted. Those that the base-data query returns for
        // the accounting org are removed, and what remains is the result. For example, masters
        // {5,6,7} with {5,7} returned leave {6}.
        Collection<Long> allMasterIds = id2MasterId.values();
        Set<Long> noPermIds = new HashSet<>(allMasterIds);
        // Checks group by group only when groups were collected, which happens only for assistant
        // data, and only when assistant data is set to be queried by permission. Otherwise all
        // master ids are checked in one query with no group filter.
        if (!grpId2MasterId.isEmpty() && (!"bos_assistantdata_detail".equals(assEntityKey) || taskContext.isAssistantDataQueryByPermission())) {
            for (Map.Entry<Long, Set<Long>> entry : grpId2MasterId.entrySet()) {
                Long groupId = entry.getKey();
                Set<Long> masterIds = entry.getValue();
                QFilter ctrlFilter;
                // A null or zero group id is checked with no assistant-data filter. Any other
                // group gets the assistant-data filter for that group and org.
                if (null == groupId || 0L == groupId) {
                    ctrlFilter = null;
                } else {
                    ctrlFilter = AssistantDataServiceHelper.getAssistantDataFilter(groupId, acctOrgId);
                }
                List<Long> permMasterIds = queryBaseData(assEntityKey, acctOrgId, ctrlFilter, masterIds);
                permMasterIds.forEach(noPermIds::remove);
            }
        } else {
            List<Long> permMasterIds = queryBaseData(assEntityKey, acctOrgId, null, allMasterIds);
            permMasterIds.forEach(noPermIds::remove);
        }
        return noPermIds;
    }

    /**
     * Returns the master ids the accounting org may use among those given, optionally narrowed by
     * ctrlFilter. Duplicates from chunked queries are not removed, which does not matter to the
     * callers because they only remove these ids from a set.
     */
    private List<Long> queryBaseData(String assEntityKey, long acctOrgId, QFilter ctrlFilter, Collection<Long> masterIds) {
        List<Long> permMasterIds = new ArrayList<>(masterIds.size());
        // Above 2000 master ids, the query is split with splitSet into sets of up to 1000. Each
        // chunk gets its own filter, ANDed with the same control filter.
        if (masterIds.size() > 2000) {
            List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(new HashSet<>(masterIds), 1000);
            for (Set<Long> s : splitSet) {
                QFilter filter = new QFilter("masterid", "in", s);
                if (ctrlFilter != null) {
                    filter.and(ctrlFilter);
                }
                DynamicObjectCollection queryBaseData = BaseDataServiceHelper.queryBaseData(assEntityKey, acctOrgId, filter, "masterid");
                queryBaseData.forEach(d -> permMasterIds.add(d.getLong("masterid")));
            }
        } else {
            QFilter filter = new QFilter("masterid", "in", masterIds);
            if (ctrlFilter != null) {
                filter.and(ctrlFilter);
            }
            DynamicObjectCollection queryBaseData = BaseDataServiceHelper.queryBaseData(assEntityKey, acctOrgId, filter, "masterid");
            queryBaseData.forEach(d -> permMasterIds.add(d.getLong("masterid")));
        }
        return permMasterIds;
    }

    /**
     * Fills the build context's factor master-id cache, keyed by entity, id and org, with 0 for
     * unresolved ids. It also caches long numbers for tree-mapped factors, and those entries are
     * keyed by master id instead of id.
     */
    private void batchLoadAccFactorMasterId(Map<String, Map<Long, DynamicObject>> batchCollectDO) {
        Map<String, Set<Long>> accFactorItemMaps = taskContext.getNewAccFactorMasterIDs();
        Set<String> longNumberItemMap = taskContext.getNewMappingTreeFactorLongNumber();
        IBuildVchContext buildvchContext = taskContext.getBuildVchContext();
        Map<String, Long> accFactorMasterIDCache = buildvchContext.getAcctFactorMasterIDCache();
        Map<String, String> longNumberCache = buildvchContext.getMappingTreeFactorLongNumber();
        long acctOrgId = taskContext.getBookInfo().getAcctOrgId();
        for (Map.Entry<String, Set<Long>> accFactorEntry : accFactorItemMaps.entrySet()) {
            String accFactorKey = accFactorEntry.getKey();
            if (accFactorKey == null || accFactorKey.isEmpty() || "null".equalsIgnoreCase(accFactorKey)) {
                continue;
            }
            Set<Long> accFactorIdSet = accFactorEntry.getValue();
            if (accFactorIdSet == null || accFactorIdSet.isEmpty()) {
                continue;
            }
            Map<Long, DynamicObject> id2DyObj = batchCollectDO.get(accFactorKey);
            // No queried rows for this factor entity means every requested id is cached as 0. This
            // also happens when the entity was never queried because it had no assistant-item key.
            if (id2DyObj == null || id2DyObj.isEmpty()) {
                for (Long accFactorId : accFactorIdSet) {
                    DapMasterIdCacheKey cacheKey = new DapMasterIdCacheKey().setEntityKey(accFactorKey).setId(accFactorId).setOrgId(acctOrgId);
                    accFactorMasterIDCache.put(cacheKey.toString(), 0L);
                }
                continue;
            }
            BasedataEntityType entityType = (BasedataEntityType) taskContext.getBaseDateEntityTypeCache().computeIfAbsent(accFactorKey, EntityMetadataCache::getDataEntityType);
            boolean noMasterId = 0 == entityType.getMasteridType();
            boolean containLongNumber = BaseDataLoader.entityHasLongNumber(taskContext, accFactorKey);
            boolean isAssData = "bos_assistantdata_detail".equals(accFactorKey);
            // 无主数据ID或账户类资料直接使用id
            if (noMasterId
                    || "bd_accountbanks".equalsIgnoreCase(accFactorKey)
                    || "cas_accountcash".equalsIgnoreCase(accFactorKey)
                    || "am_accountbank".equalsIgnoreCase(accFactorKey)
            ) {
                for (Long accFactorId : accFactorIdSet) {
                    DapMasterIdCacheKey key = new DapMasterIdCacheKey().setEntityKey(accFactorKey).setId(accFactorId).setOrgId(acctOrgId);
                    DynamicObject baseData = id2DyObj.get(accFactorId);
                    String cacheKey = key.toString();
                    if (baseData == null) {
                        accFactorMasterIDCache.put(cacheKey, 0L);
                    } else {
                        accFactorMasterIDCache.put(cacheKey, accFactorId);
                        if (containLongNumber && longNumberItemMap.contains(cacheKey)) {
                            DapMasterIdCacheKey longNumCacheKey = new DapMasterIdCacheKey().setEntityKey(accFactorKey).setMasterId(accFactorId).setOrgId(acctOrgId);
                            longNumberCache.put(longNumCacheKey.toString(), baseData.getString("longnumber"));
                        }
                    }
                }
                continue;
            }
            for (Long accFactorId : accFactorIdSet) {
                DapMasterIdCacheKey key = new DapMasterIdCacheKey().setEntityKey(accFactorKey).setId(accFactorId).setOrgId(acctOrgId);
                DynamicObject baseData = id2DyObj.get(accFactorId);
                long masterId = 0L;
                if (baseData != null) {
                    masterId = baseData.getLong("masterid");
                    // For assistant data, the group id goes into the key before the key string is
                    // built. The tree-mapping check and the cached entry therefore both use the
                    // grouped key.
                    if (isAssData) {
                        key.setGroupId(baseData.getLong("group.id"));
                    }
                }
                String cacheKey = key.toString();
                // Missing rows and rows with a zero masterid are both cached as 0. No long number
                // is cached for them.
                if (masterId == 0L) {
                    accFactorMasterIDCache.put(cacheKey, 0L);
                } else {
                    accFactorMasterIDCache.put(cacheKey, masterId);
                    // 缓存维度树形的长代码
                    if (containLongNumber && longNumberItemMap.contains(cacheKey)) {
                        // The long-number key carries the master id and the group id that were put
                        // into the id key. Lookups must use the master id, not the row id.
                        DapMasterIdCacheKey longNumCacheKey = new DapMasterIdCacheKey().setEntityKey(accFactorKey).setMasterId(masterId).setOrgId(acctOrgId).setGroupId(key.getGroupId());
                        longNumberCache.put(longNumCacheKey.toString(), baseData.getString("longnumber"));
                    }
                }
            }
        }
    }

    /**
     * 创建业务单据逻辑处理
     */
    private List<AbstractSingleBillAction> CreateLogicActions() {
        List<AbstractSingleBillAction> actions = new ArrayList<AbstractSingleBillAction>();
        actions.add(new InitBillContext(taskContext, taskResult));
        actions.add(new SelectTplGroup(taskContext, taskResult));
        actions.add(new GetEntryFunction(taskContext, taskResult));
        return actions;
    }

    /**
     * 创建凭证生成操作
     */
    private List<AbstractSingleBillAction> createBuildActions() {
        List<AbstractSingleBillAction> actions = new ArrayList<AbstractSingleBillAction>();
        actions.add(new InitBillVariable(taskContext, taskResult));
        actions.add(new BuildVoucherHeader(taskContext, taskResult));
        actions.add(new BuildVoucherEntry(taskContext, taskResult));
        return actions;
    }

    /**
     * 创建CheckVoucherAction
     */
    private List<AbstractSingleBillAction> CreateCheckActions() {
        List<AbstractSingleBillAction> actions = new ArrayList<AbstractSingleBillAction>();
        actions.add(new CheckVoucherEntry(taskContext, taskResult));
        actions.add(new CheckVoucherHeader(taskContext, taskResult));
        actions.add(new UpdateVoucherHeader(taskContext, taskResult));
        actions.add(new MergeToGLVoucher(taskContext, taskResult));
        return actions;
    }

    /**
     * 创建核算项目操作
     */
    private List<AbstractSingleBillAction> createAssItemActions() {
        List<AbstractSingleBillAction> actions = new ArrayList<AbstractSingleBillAction>();
        actions.add(new LoadAssItems(taskContext, taskResult));
        return actions;
    }

    /**
     * 创建单据上下文
     */
    private ISingleBillContext CreateBillContext(Object billId) {
        ISingleBillContext billContext = new SingleBillContext();
        billContext.setTaskContext(taskContext);
        billContext.setSrcBillId(billId);
        return billContext;
    }

    /**
     * 创建单据结果
     */
    private SingleBillResult CreateBillResult() {
        SingleBillResult billResult = new SingleBillResult();
        billResult.setTaskResult(taskResult);
        return billResult;
    }

    private void BeginNetControl() {
    }

    private void CommitNetControl() {
    }

    /**
     * 根据函数及参数值批量调用函数
     */
    private void batchCallFunction() {
        Map<Function, Object> batchFunValues = taskContext.getBatchFunValues();
        Map<String, Set<Function>> batchFunMap = new HashMap<>(4);
        Map<Function, Object> nestedFuncs = new HashMap<>(8);
        for (Function fc : batchFunValues.keySet()) {
            // Functions without inner functions are grouped by name, so each handler is called
            // once with all of its calls. Functions whose inner functions cannot be batched are
            // left out and get no value here.
            if (!fc.isHasInnerFunction()) {
                Set<Function> fcSet = batchFunMap.computeIfAbsent(fc.getName(), (key) -> new HashSet<>());
                fcSet.add(fc);
            } else if (fc.isInnerFunctionBatch()) {
                // A nested function is deep-cloned. The clone's parameters are replaced with
                // computed values, while the original stays unchanged as the key that receives the
                // result.
                fc.setCalObject(fc.deepClone());
                nestedFuncs.put(fc, null);
            }
        }
        // Must run before the nested step, because nested functions need the values of their inner
        // functions in batchFunValues.
        batchExecuteFunc(batchFunValues, batchFunMap);
        // Exceptions from the two function steps are not caught in this method. They reach
        // DoAction, which logs and rethrows them.
        batchExecuteNestedFunc(batchFunValues, nestedFuncs);
        Map<BatchFuncRunParam, Object> bosBatchFunValues = taskContext.getBosBatchFunValues();
        BatchFuncParser batchFuncParser = new BatchFuncParser();
        try {
            // Platform functions run in a new transaction of their own, so it commits or rolls
            // back separately from any transaction around the task.
            try (TXHandle localHandle = TX.requiresNew("batchFuncParser.batchCallFunction")) {
                // 在新事务中批量执行平台函数
                Map<BatchFuncRunParam, Object> batchRunResult = batchFuncParser.batchCall(bosBatchFunValues.keySet(), new CRExpressionContext(null, null, null), taskContext.getFuncLib());
                bosBatchFunValues.putAll(batchRunResult);
            }
        } catch (Exception e) {
            // On failure, the distinct names of all queued platform functions are joined with a
            // full-width comma and reported together with the exception message. The task is then
            // told to skip.
            String errFun = bosBatchFunValues.keySet().stream().map(BatchFuncRunParam::getFuncName).distinct().collect(Collectors.joining("，"));
            context.getReporter().AddErrorReport(taskContext.getBookInfo(),
                    taskContext.getSourceBill(),
                    0L,
                    null,
                    (taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId()),
                    VoucherCheckItem.Other,
                    VoucherErrLevel.Error,
                    String.format(ResManager.loadKDString("批量执行函数“%1$s”发生错误：“%2$s”。", "BuildBizVoucherAction_6", "fi-ai-mservice"), errFun, e.getMessage()),
                    taskContext.getBuildType(),
                    taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
            WriteErrorLog(e);
            taskResult.setSkipNextAction(true);
        }
    }

    /**
     * 批量执行嵌套函数
     */
    private void batchExecuteNestedFunc(Map<Function, Object> batchFunValues, Map<Function, Object> nestedFuncs) {
        Map<String, Set<Function>> batchFunMap = new HashMap<>(4);
        for (Function fc : nestedFuncs.keySet()) {
            Function calObject = fc.getCalObject();
            List<Object> params = calObject.getParams();
            boolean replaceSucc = false;
            // Only parameters that are functions with a non-null computed value are replaced. A
            // clone runs only if at least one parameter was replaced.
            for (int i = 0; i < params.size(); i++) {
                Object p = params.get(i);
                if (p instanceof Function) {
                    Function fp = (Function) p;
                    if (batchFunValues.containsKey(fp)) {
                        Object value = batchFunValues.get(fp);
                        if (value != null) {
                            params.set(i, value);
                            replaceSucc = true;
                        }
                    }
                }
            }
            if (replaceSucc) {
                Set<Function> fcSet = batchFunMap.computeIfAbsent(calObject.getName(), (key) -> new HashSet<>());
                fcSet.add(calObject);
            }
        }
        if (batchFunMap.size() > 0) {
            batchExecuteFunc(batchFunValues, batchFunMap);
            Set<Function> calcedFuncs = new HashSet<>(8);
            // Results are stored under the clone. They are copied back under the original
            // function, which is the key the bills look up.
            for (Function fc : nestedFuncs.keySet()) {
                Function calObject = fc.getCalObject();
                Object value = batchFunValues.get(calObject);
                if (value != null) {
                    batchFunValues.put(fc, value);
                    calcedFuncs.add(fc);
                }
            }
            if (calcedFuncs.size() > 0) {
                for (Function fc : calcedFuncs) {
                    nestedFuncs.remove(fc);
                }
            }
            // Recursion ends because parameters replaced in one round are plain values in the
            // next. A round that resolves nothing therefore finds nothing more to replace, and no
            // further call is made.
            if (nestedFuncs.size() > 0) {
                batchExecuteNestedFunc(batchFunValues, nestedFuncs);
            }
        }
    }

    /**
     * 批量执行函数
     */
    private void batchExecuteFunc(Map<Function, Object> batchFunValues, Map<String, Set<Function>> batchFunMap) {
        // Each function name maps to one batch handler that takes all calls with that name. A null
        // result map adds no values.
        for (Map.Entry<String, Set<Function>> entry : batchFunMap.entrySet()) {
            IBatchFunctionHandler handler = Function.getBatchFunctionHandler(entry.getKey());
            Map<Function, Object> vals = handler.execute(entry.getValue());
            if (vals != null) {
                batchFunValues.putAll(vals);
            }
        }
    }


    /**
     * 设置附表项目金额
     *
     * @param row           分录
     * @param isLocalSet    是否启用现金流量本地设置
     * @param isCalcCashOri 是否计算现金流量原币金额
     */
    private void setSupAmount(BizVoucherEntry row, boolean isLocalSet, boolean isCalcCashOri) {
        BigDecimal subcfamount;
        BigDecimal subfcoriamount;
        AccountView loadAccount = BaseDataLoader.loadAccount(context, row.getAccountId());
        // For profit-and-loss accounts the sign comes only from the row: debit 100 and credit 0
        // give 100. The main item is not used.
        if (loadAccount.isIssunyi()) {
            subcfamount = row.getLocalDebit().subtract(row.getLocalCredit());
            row.setSupcfamount(subcfamount);
            subfcoriamount = row.getOriDebit().subtract(row.getOriCredit());
        } else {
            // With a main item, the supplementary amount mirrors the main amount, negated when the
            // main item's direction is "o". setMainAmount must therefore run on the row first.
            if (row.getMaincfitemID() == 0L) {
                subcfamount = row.getLocalCredit().subtract(row.getLocalDebit());
                row.setSupcfamount(subcfamount);
                subfcoriamount = row.getOriCredit().subtract(row.getOriDebit());
            } else {
                CashFlowItem cfi = BaseDataLoader.loadCashflowItem(taskContext.getBuildVchContext(), row.getMaincfitemID());
                if (cfi != null) {
                    if ("o".equals(cfi.getDirection())) {
                        subcfamount = row.getMaincfamount().negate();
                        row.setSupcfamount(subcfamount);
                        subfcoriamount = row.getMaincforiamount().negate();
                    } else {
                        subcfamount = row.getMaincfamount();
                        row.setSupcfamount(subcfamount);
                        subfcoriamount = row.getMaincforiamount();
                    }
                } else {
                    // When the main item cannot be loaded, the code uses credit minus debit, as it
                    // does when there is no main item.
                    subcfamount = row.getLocalCredit().subtract(row.getLocalDebit());
                    subfcoriamount = row.getOriCredit().subtract(row.getOriDebit());
                    row.setSupcfamount(subcfamount);
                }
            }
        }

        // Original-currency amounts are stored only when the book calculates cash-flow original
        // amounts. The main cash-flow currency is also set here, to the row's original currency.
        if (isCalcCashOri) {
            row.setMaincfcurrencyId(row.getOriCurrencyId());
            row.setSuppcforiamount(subfcoriamount);
        }
        if (taskContext.getShowInfo()) {
            log.info("--DAP--setMaincfitemInfo -31- supfcamount:" + row.getSupcfamount() + ";rowId:" + row.getEntryId() + ";SupcfitemID:" + row.getSupcfitemID() + ";issunyi:" + loadAccount.isIssunyi());
        }
    }

    /**
     * 设置主表项目金额
     *
     * @param voucherEntryRow 分录
     * @param isLocalSet      是否启用现金流量本地设置
     * @param isCalcCashOri   是否计算现金流量原币金额
     */
    private void setMainAmount(BizVoucherEntry voucherEntryRow, boolean isLocalSet, boolean isCalcCashOri) {
        CashFlowItem cfi = BaseDataLoader.loadCashflowItem(taskContext.getBuildVchContext(), voucherEntryRow.getMaincfitemID());
        if (cfi != null) {
            BigDecimal cfDC = ("o".equals(cfi.getDirection()) ? BigDecimal.ONE.negate() : BigDecimal.ONE);
            // 主项金额
            BigDecimal mainfcamount = BigDecimal.ZERO;
            BigDecimal localAmount = voucherEntryRow.getLocalAmount();
            // A debit row (direction 1) gets minus the local amount and a credit row gets plus it,
            // both times cfDC. For example, a debit of 100 gives -100, or 100 when the item
            // direction is "o".
            if (voucherEntryRow.getDcDirectory() == 1) {//借
                mainfcamount = localAmount.negate().multiply(cfDC);
            } else {//贷
                mainfcamount = localAmount.multiply(cfDC);
            }
            //原币金额
            if (isCalcCashOri) {
                BigDecimal oriAmount = voucherEntryRow.getOriAmount();
                BigDecimal mainfcoriamount;
                if (voucherEntryRow.getDcDirectory() == 1) {//借
                    mainfcoriamount = oriAmount.negate().multiply(cfDC);
                } else {//贷
                    mainfcoriamount = oriAmount.multiply(cfDC);
                }
                // With local cash-flow settings on, the sign is flipped once more. For example, a
                // debit of 100 with a non-"o" item then ends up as 100.
                voucherEntryRow.setMaincforiamount(isLocalSet ? mainfcoriamount.negate() : mainfcoriamount);
                voucherEntryRow.setMaincfcurrencyId(voucherEntryRow.getOriCurrencyId());
            }
            voucherEntryRow.setMaincfamount(isLocalSet ? mainfcamount.negate() : mainfcamount);
        }
    }

    /**
     * 批量加载凭证扩展字段
     */
    private void batchLoadExtFieldValue(List<Object[]> sgBills) {
        String voucherEntityName = FahOptimizeControlPanel.getCodeRuleEntity();
        // Extension fields are resolved against the voucher entity given by the code-rule setting.
        // Fields that are not base-data properties are ignored.
        DataEntityPropertyCollection voucherProps = EntityMetadataCache.getDataEntityType(voucherEntityName).getProperties();
        Map<String, Set<String>> numberMap = new HashMap<>(16);
        Map<String, Set<Long>> idMap = new HashMap<>(16);
        for (Object[] sgBill : sgBills) {
            SingleBillResult billResult = (SingleBillResult) sgBill[1];
            if (billResult.isSkipBuildBizVch()) {
                continue;
            }
            BizVoucher bv = billResult.getNewBizVoucher();
            bv.getExpandFieldValue().forEach((fieldKey, fieldValue) -> {
                IDataEntityProperty prop = voucherProps.get(fieldKey);
                if (prop instanceof BasedataProp) {
                    String baseEntityId = ((BasedataProp) prop).getBaseEntityId();
                    // A String value is treated as a code, or as an id when the base entity has a
                    // string primary key. A Long value is an id. Values of any other type are not
                    // loaded.
                    if (fieldValue instanceof String) {
                        numberMap.computeIfAbsent(baseEntityId, (key) -> new HashSet<>(8)).add((String) fieldValue);
                    } else if (fieldValue instanceof Long) {
                        idMap.computeIfAbsent(baseEntityId, (key) -> new HashSet<>(8)).add((Long) fieldValue);
                    }
                }
            });
        }
        long orgId = taskContext.getBookInfo().getAcctOrgId();
        Map<String, DynamicObject> extFieldCache = taskContext.getExtFieldValueCache();
        for (Map.Entry<String, Set<String>> entry : numberMap.entrySet()) {
            String bdEntityId = entry.getKey();
            Set<String> numberSet = entry.getValue();
            BasedataEntityType bdEntityType = (BasedataEntityType) taskContext.getBaseDateEntityTypeCache()
                    .computeIfAbsent(bdEntityId, EntityMetadataCache::getDataEntityType);
            // 主键为字符型时按id加载，否则按编码加载
            List<DynamicObject> bdDyObjs;
            // With a string primary key, the collected strings are matched against id. Otherwise
            // they are matched against the entity's number property.
            ISimpleProperty primaryKey = bdEntityType.getPrimaryKey();
            if (primaryKey instanceof VarcharProp) {
                bdDyObjs = BaseDataLoader.loadExtFldBaseData(taskContext, bdEntityId, orgId, numberSet, "id");
            } else {
                bdDyObjs = BaseDataLoader.loadExtFldBaseData(taskContext, bdEntityId, orgId, numberSet, bdEntityType.getNumberProperty());
            }
            Map<String, DynamicObject> collect = new HashMap<>();
            // Whichever way a record was loaded, its cache key is built from the record's own id,
            // so later lookups by id find it.
            bdDyObjs.forEach(dyObj -> collect.put(DapCacheKeyBuilder.buildExtFieldCacheKey(bdEntityId, dyObj.get("id"), orgId), dyObj));
            extFieldCache.putAll(collect);
        }
        for (Map.Entry<String, Set<Long>> entry : idMap.entrySet()) {
            String bdEntityId = entry.getKey();
            Set<Long> idSet = entry.getValue();
            List<DynamicObject> bdDyObjs = BaseDataLoader.loadExtFldBaseData(taskContext, bdEntityId, orgId, idSet, "id");
            Map<String, DynamicObject> collect = new HashMap<>();
            bdDyObjs.forEach(dyObj -> collect.put(DapCacheKeyBuilder.buildExtFieldCacheKey(bdEntityId, dyObj.get("id"), orgId), dyObj));
            extFieldCache.putAll(collect);
        }
    }
}
