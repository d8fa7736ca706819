/*
 * Generates general-ledger vouchers for a set of source bills of one entity type, behind several
 * public entry points that differ only in the flags and defaults they pass on. Each entry point
 * writes an initial progress record to a distributed cache, optionally takes a mutex on the bill
 * ids, drops bills still inside an unfinished distributed transaction, and then calls
 * generateVoucherProcess. That method splits the ids into batches and checks a stop flag in the
 * cache before each batch. Per batch it drops bills that already have tracker records and splits
 * the rest by whether they still have business vouchers without a GL voucher, running a
 * GenerateVoucherProcess on each group; a final merge follows when there was more than one batch.
 * Progress values 1, 90, 99 or 100 and their texts are kept under the process key, and the mutex
 * is always released in its own transaction.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.builder.VoucherOnlineDocument;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.plugin.VchPlugProxy;
import kd.fi.ai.mservice.builder.reporter.DapReportUtil;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.service.BuildVoucherService;
import kd.fi.ai.util.BuildVoucherUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.TccUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.v2.fah.dao.FahAiTrackerDao;
import kd.fi.v2.fah.log.FahPoaFeatureMonitor;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.utils.DateValueUtils;
import kd.fi.v2.fah.utils.StringUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Holds no per-call state apart from the static logger: every call builds its own cache map and
 * GenVoucherMemoryMergeTask, so concurrent calls share only the distributed cache and the
 * database.
 */
public class BuildVoucherServiceImpl implements BuildVoucherService {

    private static final Log log = LogFactory.getLog(BuildVoucherServiceImpl.class);

    @SuppressWarnings("unchecked")
    @Override
    public String buildVoucher(String entityKey, Set<Long> billids) {
        // Passes no parameters and no scheme, so the mutex defaults to on, opr becomes
        // "generateVoucher" and buildType becomes "A".
        return buildVoucher(entityKey, billids, null, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public String buildVoucher(String entityKey, Set<Long> billids, String paramJson) {
        // Same defaults as the two-argument form except that opr, buildType, mutex and preBuild
        // are read from paramJson.
        return buildVoucher(entityKey, billids, paramJson, null);
    }

    /**
     * Lock, filter, generate, then release; both opr and buildType are parsed from paramJson, and
     * schemeStr is deserialized into a BuildVchScheme when it is not null.
     */
    @Override
    public String buildVoucher(String entityKey, Set<Long> billids, String paramJson, String schemeStr) {

        //初始化生成凭证提示任务分布式缓存信息
        String generateProcessKey = genVoucherTip(paramJson);

        // Starts as a copy of every requested id and is replaced by whatever the mutex call
        // returns; the release in finally uses whatever it holds at that moment.
        Set<Long> lockIDs = new HashSet<>(billids);
        // True unless the parameters set isopenmutexlock to false or contain a preBuild key, so a
        // pre-build run never locks.
        boolean isOpenMutexLock = getIsOpenMutexLock(paramJson);
        Map<String, Object> paramMap = parseFromJsonString(paramJson);
        try {

            // 打开互斥锁
            if (isOpenMutexLock && !paramMap.containsKey("preBuild")) {
                // Only the ids returned here go on to generation and to the later release.
                lockIDs = MutexRequireUtil.requireMutexBatch(entityKey, billids);
            }

            // A separate copy because checkUnfinishedTx and the batching remove ids from it, while
            // lockIDs must stay intact so that every lock that was taken is released, including
            // locks on bills dropped along the way.
            Set<Long> lockBillIds = new HashSet<>(lockIDs);

            // TCC 检查是否有未完成事务
            if (TccUtil.isDtxEnable()) {
                // Removes bills that are still in an unfinished TCC transaction and records an
                // error report for them, so they are neither generated nor reported twice.
                checkUnfinishedTx(entityKey, lockBillIds);
            }

            // onTime and iep are false and eventClass is 0L, which processException reads as a run
            // that is not event-driven.
            return generateVoucherProcess(entityKey, lockBillIds, false, paramJson, false,
                    null, getschema(schemeStr), getopr(paramJson), getbuildType(paramJson), 0L, generateProcessKey);
        } finally {
            if (isOpenMutexLock) {
                // The release runs in a new transaction so it commits independently of any
                // surrounding one; a failure only rolls back that transaction and is swallowed, so
                // the generation result or the original exception still reaches the caller.
                try (TXHandle x = TX.requiresNew()) {
                    try {
                        MutexRequireUtil.batchRelease(entityKey, lockIDs);
                    } catch (Throwable t) {
                        x.markRollback();
                    }
                }
            }
        }

    }

    @Override
    public String onTimeBuildVoucher(String entityKey, Set<Long> billids) {
        // Delegates with no operation key and no parameters, so the mutex is taken by default.
        return onTimeBuildVoucher(entityKey, null, billids);
    }


    @Override
    public String onTimeBuildVoucher(String entityKey, String onTimeOperateKey, Set<Long> billids) {
        // Delegates with null parameters, which keeps the mutex on and gives a generated process
        // key that is removed after the run.
        return onTimeBuildVoucher(entityKey, onTimeOperateKey, billids, null);
    }

    /**
     * The on-time path always uses opr "generateVoucher" and buildType "E" with no scheme, and
     * passes onTimeOperateKey through to each GenerateVoucherProcess.
     */
    @Override
    public String onTimeBuildVoucher(String entityKey, String onTimeOperateKey, Set<Long> billids, String params) {

        //初始化生成凭证提示任务分布式缓存信息
        String generateProcessKey = genVoucherTip(params);

        // Copy of all requested ids; it is overwritten by the mutex result when a lock is taken
        // and is what the finally block releases.
        Set<Long> lockIDs = new HashSet<>(billids);
        boolean isOpenMutexLock = getIsOpenMutexLock(params);
        Map<String, Object> paramMap = parseFromJsonString(params);

        try {
            // 打开互斥锁
            if (isOpenMutexLock && !paramMap.containsKey("preBuild")) {
                lockIDs = MutexRequireUtil.requireMutexBatch(entityKey, billids);
            }
            // Working copy that checkUnfinishedTx and later batches shrink, leaving lockIDs for
            // the release.
            Set<Long> lockBillIds = new HashSet<>(lockIDs);
            // TCC 检查是否有未完成事务
            if (TccUtil.isDtxEnable()) {
                checkUnfinishedTx(entityKey, lockBillIds);
            }
            // onTime is true, which distinguishes this path in GenerateVoucherProcess and in the
            // feature monitor output.
            return generateVoucherProcess(entityKey, lockBillIds, true, params, false,
                    onTimeOperateKey, null, "generateVoucher", "E", 0L, generateProcessKey);
        } finally {
            if (isOpenMutexLock) {
                // Released in a separate transaction, with failures swallowed, so an error here
                // cannot replace the generation result.
                try (TXHandle x = TX.requiresNew()) {
                    try {
                        MutexRequireUtil.batchRelease(entityKey, lockIDs);
                    } catch (Throwable t) {
                        x.markRollback();
                    }
                }
            }
        }
    }

    /**
     * @Title: iepBuildVoucher
     * @Description: 精灵生成凭证
     * @param entityKey
     * @param billids
     * @return java.lang.String
     */
    @Override
    public String iepBuildVoucher(String entityKey, Set<Long> billids) {

        //初始化生成凭证提示任务分布式缓存信息
        String generateProcessKey = genVoucherTip(null);

        // Starts empty, so if requireMutexBatch throws, the finally block releases nothing.
        Set<Long> lockIDs = new HashSet<>();
        try {
            // This path always locks because it has no parameters that could turn the mutex off.
            lockIDs = MutexRequireUtil.requireMutexBatch(entityKey, billids);
            Set<Long> lockBillIds = new HashSet<>(lockIDs);

            // TCC 检查是否有未完成事务
            if (TccUtil.isDtxEnable()) {
                checkUnfinishedTx(entityKey, lockBillIds);
            }
            // No parameters reach generation; buildType is fixed at "B" and iep is true.
            return generateVoucherProcess(entityKey, lockBillIds, false, null, true,
                    null, null, "generateVoucher", "B", 0L, generateProcessKey);
        } finally {
            // Unconditional release in a new transaction; errors only roll back that transaction.
            try (TXHandle x = TX.requiresNew()) {
                try {
                    MutexRequireUtil.batchRelease(entityKey, lockIDs);
                } catch (Throwable t) {
                    x.markRollback();
                }
            }
        }
    }


    /**
     * 事件生成凭证
     * @param entityKey     表名
     * @param billids       单据内码
     * @param paramJson     参数
     * @param eventClass    事件分类
     * @return 生成结果信息
     */
    @Override
    public String eventBuildVoucher(String entityKey, Set<Long> billids, String paramJson, Long eventClass) {

        //初始化生成凭证提示任务分布式缓存信息
        String generateProcessKey = genVoucherTip(paramJson);

        // Copy of all requested ids, replaced by the mutex result when locking is on; it is what
        // finally releases.
        Set<Long> lockIDs = new HashSet<>(billids);
        boolean isOpenMutexLock = getIsOpenMutexLock(paramJson);
        Map<String, Object> paramMap = parseFromJsonString(paramJson);
        try {
            // 打开互斥锁
            if (isOpenMutexLock && !paramMap.containsKey("preBuild")) {
                // Skipped when preBuild is present; getIsOpenMutexLock already returns false in
                // that case.
                lockIDs = MutexRequireUtil.requireMutexBatch(entityKey, billids);
            }
            // Working copy for filtering, kept apart from lockIDs so the release covers every lock
            // taken.
            Set<Long> lockBillIds = new HashSet<>(lockIDs);

            // TCC 检查是否有未完成事务
            if (TccUtil.isDtxEnable()) {
                checkUnfinishedTx(entityKey, lockBillIds);
            }

            String opr = getopr(paramJson);
            String buildType = getbuildType(paramJson);

            // eventClass is passed through; a non-zero value marks the exception report as
            // event-driven.
            return generateVoucherProcess(entityKey, lockBillIds, false, paramJson, false,
                    null, null, opr, buildType, eventClass, generateProcessKey);
        } finally {
            if (isOpenMutexLock) {
                // Lock release in its own transaction, failures swallowed.
                try (TXHandle x = TX.requiresNew()) {
                    try {
                        MutexRequireUtil.batchRelease(entityKey, lockIDs);
                    } catch (Throwable t) {
                        x.markRollback();
                    }
                }
            }
        }
    }

    @Override
    public String mergeGLVouchers(String mergeCode, String billEntityKey) {
        // A new MergeGLVoucherImpl is built for every call and the work is delegated to it.
        return new MergeGLVoucherImpl().mergeGLVouchers(mergeCode, billEntityKey);
    }

    /**
     * Runs the batched generation and returns the first non-null message produced by any batch or
     * by the final merge, or null when the run was stopped. Exceptions are not rethrown: they are
     * turned into an error report, progress 100 and an error text in the cache.
     */
    @SuppressWarnings("unchecked")
    private String generateVoucherProcess(String billTypeKey, Set<Long> billids, boolean onTime,
                                          String paramJson, boolean iep, String onTimeOperateKey,
                                          BuildVchScheme schema,
                                          String opr, String buildType, Long eventClass,
                                          String generateProcessKey) {
        //定义缓存KEY
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        // Base cache field for the progress value; "_info" and "_error" suffixes hold the matching
        // texts.
        String currTaskKey = "currProgress";
        //生成凭证开始时间
        Date start = new Date();
        //线程内容器
        GenVoucherMemoryMergeTask gvMemory = new GenVoucherMemoryMergeTask(generateProcessKey, billids, billTypeKey);
        //记录进度数据
        Map<String, Object> cacheDataMap = new HashMap<>(8);
        //处理进度--任务信息记录
        String progressinfo = String.format(ResManager.loadKDString("正在处理分批数据，当前总任务单据数为：“%1$s”。", "BuildVoucherServiceImpl_7", "fi-ai-mservice", new Object[0]), billids.size());
        // Seeds the cache with the task's own initial progress and a text naming the total bill
        // count, replacing the "locking" record written by genVoucherTip.
        cacheDataMap.put(currTaskKey, gvMemory.getCurr_progress());
        cacheDataMap.put(currTaskKey + "_info", progressinfo);
        // The full id set is kept in the cache alongside the progress fields.
        cacheDataMap.put("billids", SerializationUtils.toJsonString(billids));//单据总的ID
        distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));

        // Used only by lastMerge, which skips the GL merge when a preBuild key is present.
        Map<String, Object> paramMap = parseFromJsonString(paramJson);
        //开始执行生成详细
        int split_size = FahOptimizeControlPanel.getSplitBatchSize();
        // Batch size comes from the optimizer control panel, so the number of batches depends on
        // configuration and not on the caller.
        List<Set<Long>> all_task_billids = DapBuildVoucherCommonUtil.splitSet(billids, split_size);
        // Keeps only the first non-null message; messages from later batches or from the merge are
        // dropped once one is set.
        String result = null;
        // Final progress written in finally: it stays 0 when the run is stopped, becomes 99 on
        // success and 100 after an exception.
        int currprogressjilu = 0;
        long startTime = 0L;
        int batchIdx = 0;
        try {
            //开始执行分批生成任务
            for (Set<Long> currIds : all_task_billids) {
                batchIdx++;
                //每批开始时间
                startTime = System.currentTimeMillis();
                boolean stop = false;
                //1, 检测是否被强制停止，如果被强制停止，则跳出循环
                String isStop = distributeCache.get(generateProcessKey + "_stop");
                if (isStop != null) {
                    stop = true;
                } else {
                    String currProgress = distributeCache.get(generateProcessKey);
                    if (currProgress != null) {
                        // Replaces the local progress map with the cached copy, so later writes
                        // keep any entries added by other writers, including the stop entry.
                        cacheDataMap = (Map<String, Object>) SerializationUtils.fromJsonString(currProgress, Map.class);
                        stop = cacheDataMap.get("stop") == null ? false : true;
                    }
                }
                if (stop) {
                    //回滚本次任务进行中的业务凭证
                    BuildVoucherUtils.rebackCurrTaskBizVoucherData(gvMemory.getProgressTaskHasDone(), start, billTypeKey);
                    poaFeatureMonitor_output(billTypeKey, billids.size(), true, onTime, iep, schema != null, buildType, eventClass, generateProcessKey);
                    // The feature monitor has already recorded a stopped run; the finally block
                    // still writes progress 0 and removes the stop key.
                    return null;
                }
                //2，记录当前批分批总数到缓存
                updateCurrentBatchProgress(billids, distributeCache, generateProcessKey, currTaskKey, gvMemory, cacheDataMap, currIds);
                //2.1 去掉已有tracker记录（已生成凭证）的单据
                Set<Long> hasFahTrackerBillIds = checkHasFahTracker(billTypeKey, currIds);
                // Removes already-tracked bills from currIds in place and writes a "bill already
                // generated" report for them, so they are not generated again.
                removeNewDapBills(billTypeKey, buildType, currIds, hasFahTrackerBillIds);
                //3, 按是否有业务凭证切分单据
                Map<String, Set<Long>> spitBillBuildVoucherType = spitBillBuildVoucherType(billTypeKey, currIds);
                Set<Long> isHasBizVoucher = spitBillBuildVoucherType.get("isHasBizVoucher");
                Set<Long> isNotHasBizVoucher = spitBillBuildVoucherType.get("isNotHasBizVoucher");
                //3.1，有业务凭证的单据由业务凭证生成总账凭证
                if (!isHasBizVoucher.isEmpty()) {
                    //当业务凭证分录大于上限时不允许生成总账，提示用户走业务凭证
                    boolean checkHasBizVoucherMaxSize = checkHasBizVoucherMaxSize(isHasBizVoucher, billTypeKey);
                    // Over the entry limit, this group is skipped for the batch and only a message
                    // is kept; the bills without business vouchers are still processed below.
                    if (checkHasBizVoucherMaxSize) {
                        // The text names 100000, but the limit compared against may come from the
                        // system parameter read in checkHasBizVoucherMaxSize.
                        result = result != null ? result : ResManager.loadKDString("当前批次业务凭证分录数大于100000，暂不支持由业务凭证生成总账凭证。", "BuildVoucherServiceImpl_6", "fi-ai-mservice", new Object[0]);
                    } else {
                        // This group gets paramJson with isBizGenerateVoucher set to true, so the
                        // process knows it starts from existing business vouchers.
                        GenerateVoucherProcess generateVoucherProcess = new GenerateVoucherProcess(billTypeKey, isHasBizVoucher, onTime, insertisBizGenerateVoucherParams(paramJson), iep, schema, opr, buildType, gvMemory, eventClass);
                        generateVoucherProcess.setOnTimeOperateKey(onTimeOperateKey);
                        generateVoucherProcess.setBuildVoucherType(getbuildVoucherType(paramJson));
                        String generateVoucher = generateVoucherProcess.generateVoucher();
                        if (generateVoucher != null) result = result != null ? result : generateVoucher;
                    }
                }
                if (!isNotHasBizVoucher.isEmpty()) {
                    // Bills without pending business vouchers get the original parameters and are
                    // generated directly from the bill.
                    GenerateVoucherProcess generateVoucherProcess = new GenerateVoucherProcess(billTypeKey, isNotHasBizVoucher, onTime, paramJson, iep, schema, opr, buildType, gvMemory, eventClass);
                    generateVoucherProcess.setOnTimeOperateKey(onTimeOperateKey);
                    generateVoucherProcess.setBuildVoucherType(getbuildVoucherType(paramJson));
                    String generateVoucher = generateVoucherProcess.generateVoucher();
                    if (generateVoucher != null) result = result != null ? result : generateVoucher;
                }

                //4，内存参数信息进行计算
                gvMemory.currTaskToDone(currIds);
                log.info(String.format("第%1$s批单据完成生成凭证，当前批次生成凭证单据%2$s条，已完成生成凭证单据%3$s/%4$s条，当前批次耗时：%5$sms",
                        batchIdx, currIds.size(), gvMemory.getProgressTaskHasDone().size(), billids.size(),
                        System.currentTimeMillis() - startTime));
            }

            //5，执行多次分批生成后，再做最终凭证合并
            if (!gvMemory.isSingleTask()) {
                startTime = System.currentTimeMillis();
                String mergeGLVouchersResult = lastMerge(billTypeKey, distributeCache, generateProcessKey, currTaskKey, gvMemory, cacheDataMap, paramMap);
                if (mergeGLVouchersResult != null)
                    result = result != null ? result : mergeGLVouchersResult;
                log.info("执行最终凭证合并耗时：" + (System.currentTimeMillis() - startTime) + "ms");
            }

            // Progress stops at 99 because the report and the operation result are still being
            // assembled after this method returns.
            currprogressjilu = 99;

            //6, 操作完毕，结果放入缓存
            cacheDataMap.put(currTaskKey, 99);
            cacheDataMap.put(currTaskKey + "_info", ResManager.loadKDString("生成凭证完成，正在构造凭证生成报告，正在组装操作结果。", "BuildVoucherServiceImpl_10", "fi-ai-mservice", new Object[0]));
            distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
        } catch (Exception e) {
            // processException writes the error text and returns 100, and the method then
            // continues to the monitor output and returns the result gathered so far.
            currprogressjilu = processException(billTypeKey, billids, eventClass, distributeCache, generateProcessKey, currTaskKey, start, cacheDataMap, e);
        } finally {
            // Overwrites the progress value on every exit path: 0 after a stop, 99 after success,
            // 100 after an error.
            cacheDataMap.put(currTaskKey, currprogressjilu);
            distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
            //清理分布式缓存
            if (generateProcessKey.contains("neverneedprocess")) {//分布式缓存用完需要移除
                distributeCache.remove(generateProcessKey);
            }
            //清理分布式缓存的强制停止状态
            distributeCache.remove(generateProcessKey + "_stop");
        }
        // Reached after success and after a handled exception, with progressStop false in both
        // cases.
        poaFeatureMonitor_output(billTypeKey, billids.size(), false, onTime, iep, schema != null, buildType, eventClass, generateProcessKey);
        return result;
    }

    /**
     * 更新当前批次进度信息
     */
    private static void updateCurrentBatchProgress(Set<Long> billids, DistributeCache distributeCache, String generateProcessKey, String currTaskKey, GenVoucherMemoryMergeTask gvMemory, Map<String, Object> cacheDataMap, Set<Long> currIds) {
        // Single-batch tasks skip this update and keep the initial progress record until the end.
        if (!gvMemory.isSingleTask()) {
            //记录处理进度--单据处理进度信息
            String progressinfo = String.format(ResManager.loadKDString("当前批次%1$s条，已完成生成凭证%2$s条。", "BuildVoucherServiceImpl_8", "fi-ai-mservice", new Object[0]), currIds.size(), gvMemory.getProgressTaskHasDone().size() + " / " + billids.size());
            cacheDataMap.put(currTaskKey, gvMemory.getCurr_progress());
            cacheDataMap.put(currTaskKey + "_info", progressinfo);
            distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
        }
    }

    /**
     * 处理生成凭证异常
     */
    private static int processException(String billTypeKey, Set<Long> billids, Long eventClass, DistributeCache distributeCache, String generateProcessKey, String currTaskKey, Date start, Map<String, Object> cacheDataMap, Exception e) {
        log.error(e);
        // eventClass null or 0L means the run did not come with an event class; the flag is passed
        // on to the exception report.
        boolean ec = eventClass != null && eventClass != 0L;
        cacheDataMap.put(currTaskKey + "_error", ResManager.loadKDString("凭证生成异常，请查看生成报告。", "BuildVoucherServiceImpl_11", "fi-ai-mservice", new Object[0]));
        // Progress 100 and the error text are written before the report so that pollers see the
        // failure immediately.
        cacheDataMap.put(currTaskKey, 100);
        distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
        // The report and the rollback run in a new transaction so they commit on their own; if
        // they fail, the error is logged and only that transaction is rolled back.
        try (TXHandle x = TX.requiresNew()) {
            try {
                DapVoucherUtil.generateExceptionReport(e, billTypeKey, new ArrayList<>(billids), e.getMessage(), null, null, ec, null, start);
                // Rolls back generation data for the whole requested id set, not only for the
                // batches that finished, limited to data created since the run's start time.
                BuildVoucherUtils.rebackCurrTaskBuildVoucherData(billids, start, billTypeKey);
            } catch (Throwable t) {
                log.error(t);
                x.markRollback();
            }
        }
        // Becomes the final progress value that generateVoucherProcess writes in finally.
        return 100;
    }

    /**
     * 执行最终凭证合并
     */
    @Nullable
    private static String lastMerge(String billTypeKey, DistributeCache distributeCache, String generateProcessKey, String currTaskKey, GenVoucherMemoryMergeTask gvMemory, Map<String, Object> cacheDataMap, Map<String, Object> paramMap) {
        // The count is used only in the progress text.
        int mergeSize = gvMemory.getNeed_mergeVoucher_headerSize();
        //7，执行最终合并
        String progressinfo = String.format(ResManager.loadKDString("正在执行最终合并，共需要执行“%1$s”份。", "BuildVoucherServiceImpl_9", "fi-ai-mservice", new Object[0]), mergeSize);
        // Progress 90 marks the start of the final merge.
        cacheDataMap.put(currTaskKey, 90);
        cacheDataMap.put(currTaskKey + "_info", progressinfo);
        distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
        //合并
        Map<Long, Integer> glVoucher_seq_entry = gvMemory.getGlVoucher_seq_entry();
        String mergeGLVouchersResult = null;
        //如果存在预生成单标--不做总账生成
        if (!paramMap.containsKey("preBuild")) {
            // Everything the batches collected in gvMemory, including entry order, voucher
            // sequences, trackers not to save and inserted entry ids, is handed to the merge.
            mergeGLVouchersResult = MergeGLVoucherServiceUtil.mergeGLVouchers(gvMemory.getCurr_task_needMergeVoucher(), billTypeKey,
                    gvMemory.getVch_tpl_entry_sort(), gvMemory.getTrackersNotToSave(), glVoucher_seq_entry,
                    gvMemory.getBuildVchTask_contextData(), gvMemory.getInsertedEntryIdMap());
        }
        return mergeGLVouchersResult;
    }

    /**
     * @description: 对于单据已生成凭证的单据进行移除，并且单据添加错误信息到异常
     */
    private void removeNewDapBills(String billTypeKey, String buildType, Set<Long> currIds, Set<Long> hasFahTrackerBillIds) {
        // Handles both null and empty, in which case the batch is left unchanged.
        if (CollectionUtils.isNotEmpty(hasFahTrackerBillIds)) {
            // Changes the caller's batch set in place; the following steps see only the remaining
            // bills.
            currIds.removeAll(hasFahTrackerBillIds);
            //将已生成凭证单据信息放入异常中
            String errMsg = ResManager.loadKDString("单据已生成凭证。", "BuildVoucherServiceImpl_14", "fi-ai-mservice", new Object[0]);
            addVchReport(billTypeKey, hasFahTrackerBillIds, errMsg, buildType);
        }
    }

    /**
     * @description: 检查tracker数据
     */
    private Set<Long> checkHasFahTracker(String billType, Set<Long> billIds) {
        // Returns the ids among billIds that already have tracker records for this bill type.
        return FahAiTrackerDao.queryFahTrackerBillIds(billType, billIds);
    }

    /**
     * @param billType            单据类型
     * @param hasFahTrackerBillIds 业务系统单据号
     * @param errMsg:报错信息
     * @param buildType:生成类型
     * @description: 给不同provider添加生成报告
     */
    private void addVchReport(String billType, Set<Long> hasFahTrackerBillIds, String errMsg, String buildType) {
        try {
            //已生成凭证单据保存生成报告
            String pkKey = EntityMetadataCache.getDataEntityType(billType).getPrimaryKey().getName();
            DynamicObject[] billDysColl = BusinessDataServiceHelper.load(billType, pkKey + "," + DapBuildVoucherCommonUtil.getBillNoFormBill(billType), new QFilter(pkKey, "in", hasFahTrackerBillIds).toArray());
            if (null != billDysColl && billDysColl.length > 0) {
                // Written only when at least one of the ids still loads as a bill.
                DapReportUtil.saveReport(billType, billDysColl, errMsg, buildType, "");
            }
        } catch (Exception e) {
            log.error("add vch report error:", e);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parseFromJsonString(String paramJson) {
        // Null or empty input gives an empty map, so callers can call containsKey on the result
        // without a null check.
        return StringUtils.isEmpty(paramJson) ? new HashMap<>(0) : (Map<String, Object>) SerializationUtils.fromJsonString(paramJson, Map.class);
    }

    private BuildVchScheme getschema(String schemeStr) {
        BuildVchScheme schema = null;
        // A null scheme string means no scheme is applied.
        if (schemeStr != null) {
            schema = (BuildVchScheme) SerializationUtils.fromJsonString(schemeStr, BuildVchScheme.class);
        }
        return schema;
    }

    @SuppressWarnings("unchecked")
    private String getopr(String paramsJson) {
        String opr = null;
        if (paramsJson != null) {
            Map<String, Object> params = (Map<String, Object>) SerializationUtils.fromJsonString(paramsJson, Map.class);
            // Absent or null "opr" falls back to "generateVoucher" below.
            opr = params.get("opr") != null ? params.get("opr").toString() : null;
        }
        opr = opr == null ? "generateVoucher" : opr;
        return opr;
    }

    @SuppressWarnings("unchecked")
    private String getbuildType(String paramsJson) {
        String buildType = null;
        if (paramsJson != null) {
            Map<String, Object> params = (Map<String, Object>) SerializationUtils.fromJsonString(paramsJson, Map.class);
            buildType = params.get("buildType") != null ? params.get("buildType").toString() : null;
        }
        // Defaults to "A" when the parameters are null or have no buildType.
        buildType = buildType == null ? "A" : buildType;
        return buildType;
    }


    @SuppressWarnings("unchecked")
    private String getbuildVoucherType(String params) {
        // Defaults to "0"; a value that is present is cast directly to String.
        String bvType = "0";
        if (params != null) {
            Map<String, Object> param = (Map<String, Object>) SerializationUtils.fromJsonString(params, Map.class);
            if (param != null && param.get("BuildVoucherType") != null)
                bvType = (String) param.get("BuildVoucherType");
        }
        return bvType;
    }


    @SuppressWarnings("unchecked")
    private String getGenerateProcessKey(String params) {
        // The fallback key carries the "-neverneedprocess-" marker plus a random UUID, which makes
        // generateVoucherProcess remove its record once the run ends.
        String gpk = "-neverneedprocess-" + UUID.randomUUID().toString();
        if (params != null) {
            Map<String, Object> param = (Map<String, Object>) SerializationUtils.fromJsonString(params, Map.class);
            // A caller-supplied key is used as is, so the caller can poll progress under it and
            // set the stop flags.
            if (param != null && param.get("GenerateProcessKey") != null) gpk = (String) param.get("GenerateProcessKey");
        }
        return gpk;
    }


    /**
     * 按是否有业务凭证切分当前批次单据
     *
     * @param billTypeKey 单据类型标识
     * @param billids     单据信息ID
     * @return 有无业务凭证切分单据
     */
    private Map<String, Set<Long>> spitBillBuildVoucherType(String billTypeKey, Set<Long> billids) {
        // Both sets are always returned, possibly empty, so callers can call isEmpty on them
        // without a null check.
        Map<String, Set<Long>> result = new HashMap<>(2);
        //0, 没有关联任何待生成总账凭证的业务凭证 表示可以实时生成总账
        Set<Long> isNotHasBizVoucherCol = new HashSet<>(billids);
        Set<Long> isHasBizVoucherCol = new HashSet<>(billids.size());
        //凭证到单据
        Map<Long, Long> bizVoucherToBillID = new HashMap<>(2);
        //保存业务凭证过账日期
        List<Date> bookedDates = new ArrayList<>(2);
        //查询未生成总账凭证的业务凭证及其过账日期
        DataSet queryDataSet = QueryServiceHelper.queryDataSet(BuildVoucherServiceImpl.class.getName(), "ai_bizvoucher", "id,sourcebillid,bookeddate", new QFilter[]{new QFilter("sourcebill", "=", billTypeKey), new QFilter("sourcebillid", "in", billids), new QFilter("glvoucherid", "=", Long.valueOf(0L))}, null);
        try (queryDataSet) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long sid = row.getLong("sourcebillid");
                isHasBizVoucherCol.add(sid);
                isNotHasBizVoucherCol.remove(sid);
                bizVoucherToBillID.put(row.getLong("id"), row.getLong("sourcebillid"));
                // Booked dates are collected so the later sharding hints can be narrowed to the
                // date range actually present.
                bookedDates.add(row.getDate("bookeddate"));
            }
        }
        //对于没有分录的业务凭证，直接删除
        if (bizVoucherToBillID.size() > 0) {
            // get() cannot fail here because a date was added for every map entry, so the list is
            // non-empty whenever the map is.
            Date maxDate = bookedDates.stream().max(Date::compareTo).get();
            Date minDate = bookedDates.stream().min(Date::compareTo).get();
            //缓存业务凭证过账日期范围，供分片查询使用
            ThreadCache.put("bizvoucher_maxdate", maxDate);
            ThreadCache.put("bizvoucher_mindate", minDate);
            HintCondition hintBillType = new HintCondition("fsourcebill", FilterType.eq, billTypeKey);
            HintCondition hintDateMin = new HintCondition("Fbookeddate", FilterType.ge, minDate);
            HintCondition hintDateMax = new HintCondition("Fbookeddate", FilterType.le, maxDate);
            // Restricts queries on t_ai_bizvoucher to this bill type and date range so only the
            // matching shards are hit; the context is closed by the try below.
            ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ai_bizvoucher", new HintCondition[]{hintBillType, hintDateMin, hintDateMax}).prepareShardingIndex();
            try (ctx) {
                Set<Long> hasEntryBizVoucherIds = hasEntryBizVoucherIds(bizVoucherToBillID.keySet());
                Set<Long> goodBills = new HashSet<>(2);
                // Business vouchers without entries are handled only when at least one found
                // voucher lacks entries.
                if (hasEntryBizVoucherIds.size() < bizVoucherToBillID.size()) {
                    for (Long bvid : hasEntryBizVoucherIds)
                        goodBills.add(bizVoucherToBillID.remove(bvid));
                    String joinIds = QFilterBuilder.buildSQLParamHolder(bizVoucherToBillID.size());
                    // Deletes the entry-less vouchers left in the map, using one positional
                    // placeholder per id.
                    DB.execute(DBRoute.of("ai"), "delete from t_ai_bizvoucher where fid in " + joinIds, bizVoucherToBillID.keySet().toArray());
                    // 由bizvoucher 拆解回单据，必须包含所有 有entry的，以及有bizvoucher的包含entry的
                    isHasBizVoucherCol.removeAll(bizVoucherToBillID.values());
                    isHasBizVoucherCol.addAll(goodBills);
                    isNotHasBizVoucherCol.addAll(bizVoucherToBillID.values());
                    // A bill that still owns a voucher with entries stays in the "has" group, even
                    // if one of its other vouchers was just deleted.
                    isNotHasBizVoucherCol.removeAll(goodBills);
                }
            }
        }
        result.put("isHasBizVoucher", isHasBizVoucherCol);
        result.put("isNotHasBizVoucher", isNotHasBizVoucherCol);
        return result;
    }

    /**
     * Returns the subset of the given voucher ids that have at least one row in
     * t_ai_bizvoucherentry.
     */
    private Set<Long> hasEntryBizVoucherIds(Collection<Long> bizVoucherIdList) {
        Set<Long> normalIds = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The exists subquery checks for entries without loading them; the ids are bound through
        // appendIn.
        sqlBuilder.append("select b.fid as id from t_ai_bizvoucher as b where ").appendIn(" b.fid", new ArrayList<>(bizVoucherIdList)).append(" and exists ( select 1 from t_ai_bizvoucherentry as e where e.fid=b.fid )");
        try (DataSet qd = DB.queryDataSet(this.getClass().getName(), DBRoute.of("ai"), sqlBuilder)) {
            for (Row row : qd)
                normalIds.add(row.getLong("id"));
        }
        return normalIds;
    }

    /**
     * 获取是否支持互斥锁
     *
     * @param params
     * @return 默认true
     */
    @SuppressWarnings("unchecked")
    private boolean getIsOpenMutexLock(String params) {
        // Defaults to true when the parameters are null or do not mention the mutex.
        boolean result = true;
        if (params != null) {
            Map<String, Object> param = (Map<String, Object>) SerializationUtils.fromJsonString(params, Map.class);
            if (param != null && param.get("isopenmutexlock") != null)
                result = (Boolean) param.get("isopenmutexlock");
            // A preBuild key overrides everything and disables locking, whatever isopenmutexlock
            // says.
            if (param != null && param.get("preBuild") != null)
                return false;
        }
        return result;
    }

    /**
     * 预生成业务凭证过程标记 isBizGenerateVoucher
     *
     * @param paramJson
     * @return 返回添加标记的PARAMJSON数据
     */
    @SuppressWarnings("unchecked")
    private String insertisBizGenerateVoucherParams(String paramJson) {
        // The result is never empty: a null input still gives JSON containing only the flag.
        String params = "";
        if (paramJson != null) {
            Map<String, Object> pj = (Map<String, Object>) SerializationUtils.fromJsonString(paramJson, Map.class);
            // Adds the flag to the caller's parameters, replacing an existing value, and
            // reserializes them.
            pj.put("isBizGenerateVoucher", true);
            params = SerializationUtils.toJsonString(pj);
        } else {
            Map<String, Object> pj = new HashMap<>(1);
            pj.put("isBizGenerateVoucher", true);
            params = SerializationUtils.toJsonString(pj);
        }
        return params;
    }


    /**
     * 初始化分布式缓存信息
     *
     * @param paramJson
     * @return 生成进度缓存KEY
     */
    private String genVoucherTip(String paramJson) {
        //初始化分布式缓存KEY
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        // Either the caller's GenerateProcessKey or a generated key that is removed after the run.
        String generateProcessKey = getGenerateProcessKey(paramJson);
        String currTaskKey = "currProgress";
        //记录进度数据
        Map<String, Object> cacheDataMap = new HashMap<>(8);
        String progressinfo = ResManager.loadKDString("正在对待生成凭证单据进行锁定。", "BuildVoucherServiceImpl_12", "fi-ai-mservice", new Object[0]);
        // Progress 1 with a "locking bills" text, because this runs before the mutex is requested.
        cacheDataMap.put(currTaskKey, 1);
        cacheDataMap.put(currTaskKey + "_info", progressinfo);
        distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
        return generateProcessKey;
    }

    /**
     * 判断当前批次业务凭证分录数是否大于上限（默认10W，可由系统参数配置）
     *
     * @param isHasBizVoucher
     * @return 是否超过上限
     */
    private boolean checkHasBizVoucherMaxSize(Set<Long> isHasBizVoucher, String billtype) {
        boolean result = false;
        // Optional system parameter; when several rows exist, the last one read wins, and without
        // any row the limit stays at 100000.
        String sql = "select fvalue from t_ai_sysparam where fkey = 'bizvoucherbuildvouchermaxsize';";
        int max_size = 100000;
        try (DataSet queryDataSet = DB.queryDataSet("kd.bos.ext.fi.ai.operate.BuildVoucher", DBRoute.of("fi"), sql)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row r = iterator.next();
                max_size = r.getInteger("fvalue");
            }
        }
        String joinIds = QFilterBuilder.buildSQLParamHolder(isHasBizVoucher.size());
        // Dates left in this thread by spitBillBuildVoucherType; a bound that is missing is left
        // out of the hints.
        Date maxDate = (Date) ThreadCache.get("bizvoucher_maxdate");
        Date minDate = (Date) ThreadCache.get("bizvoucher_mindate");
        List<HintCondition> hints = new ArrayList<>(4);
        hints.add(new HintCondition("fsourcebill", FilterType.eq, billtype));
        if (minDate != null) {
            hints.add(new HintCondition("Fbookeddate", FilterType.ge, minDate));
        }
        if (maxDate != null) {
            hints.add(new HintCondition("Fbookeddate", FilterType.le, maxDate));
        }
        ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ai_bizvoucher", hints.toArray(new HintCondition[0])).prepareShardingIndex();

        try (ctx) {
            // Counts every entry of every business voucher of the given bills, returning a single
            // total row.
            sql = "select count(fentryid) as sizes from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where fsourcebillid in " + joinIds + ")";
            try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.mservice.service.BuildVoucherServiceImpl", DBRoute.of("fi"), sql, isHasBizVoucher.toArray())) {
                Iterator<Row> iterator = queryDataSet.iterator();
                while (iterator.hasNext()) {
                    Row r = iterator.next();
                    Integer integer = r.getInteger("sizes");
                    // The check is strictly greater, so a total exactly equal to the limit is
                    // still allowed.
                    if (integer > max_size) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public String getVoucherEntity(Long voucherid) {
        return VchPlugProxy.getVoucherEntity(voucherid);
    }

    @Override
    public String getPreviewVoucherEntity(Long orgId, Long booktypeId) {
        return VchPlugProxy.getPreviewVoucherEntity(orgId, booktypeId);
    }

    /**
     * 获取未完成tcc事务的单据id, 并从目前待处理的集合中删除
     * @param entityKey 单据标识
     * @param billIds 单据id
     */
    public static void checkUnfinishedTx(String entityKey, Set<Long> billIds){
        // Nothing to check for a null or empty set, and the set is left unchanged.
        if (null == billIds || billIds.isEmpty()) {
            return;
        }
        List<String> businessIds = billIds.stream().map(String::valueOf).collect(Collectors.toList());
        // Looks up unfinished transactions under the business type "dap_" plus the entity key,
        // using the bill ids as strings.
        List<String> unFinishedIds = TxCheckUtil.loadUnfinishedTx("dap_" + entityKey, businessIds);
        if (null != unFinishedIds && !unFinishedIds.isEmpty()) {
            List<Long> unFinishedIdList = unFinishedIds.stream().map(Long::parseLong).collect(Collectors.toList());
            // 从待处理单据中移除
            unFinishedIdList.forEach(billIds::remove);

            // 添加到错误单据中
            try {
                // Loads only the primary key and bill number fields, with the field names taken
                // from entity metadata.
                String pkKey = EntityMetadataCache.getDataEntityType(entityKey).getPrimaryKey().getName();
                DynamicObject[] billDysColl = BusinessDataServiceHelper.load(entityKey, pkKey + "," + DapBuildVoucherCommonUtil.getBillNoFormBill(entityKey), new QFilter(pkKey, "in", unFinishedIdList).toArray());
                if (null != billDysColl && billDysColl.length > 0) {
                    // Saved with ERROR_101 and empty build type fields; any failure is logged and
                    // the check still counts as done.
                    DapReportUtil.saveReport(entityKey, billDysColl, ResManager.loadKDString("单据还在分布式事务中,不能生成凭证。", "BuildVoucherServiceImpl_13", "fi-ai-mservice", new Object[0]), "", "", VoucherOnlineDocument.ERROR_101);
                }
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    /**
     * Builds the variables of one feature-monitor record for a generation run, including whether
     * it was stopped and which entry point flags were set.
     */
    private void poaFeatureMonitor_output(String billType, int dataCount, boolean progressStop, boolean onTime, boolean iep, boolean withSchema, String buildType, Long eventClass, String generateProcessKey) {
        // Decided per process key; it also decides whether the second monitor record below is
        // written.
        boolean saveBizVoucherEntry = BuildVoucherUtil.check_SaveBizVoucherEntry(generateProcessKey);
        Map<String, String> varMap = new HashMap<>(8);
        varMap.put("API", "generateVoucherProcess");
        varMap.put("ProgressStop", String.valueOf(progressStop));
        varMap.put("onTime", String.valueOf(onTime));
        varMap.put("iep", String.valueOf(iep));
        varMap.put("withSchema", String.valueOf(withSchema));
        varMap.put("buildType", buildType);
        // A null eventClass is written as the text "null".
        varMap.put("eventClass", String.valueOf(eventClass));
        varMap.put("saveBizVoucherEntry", String.valueOf(saveBizVoucherEntry));
        long cost = DateValueUtils.cost();
        FahPoaFeatureMonitor.output(log, "FAH_FEATURE_BUILD_VOUCHER", dataCount, cost, billType, varMap);
        if (saveBizVoucherEntry) {
            //单据头分录都生成-POA监控
            FahPoaFeatureMonitor.output(log, "FI2022_003_001", dataCount, cost, billType, varMap);
        }
    }


}
