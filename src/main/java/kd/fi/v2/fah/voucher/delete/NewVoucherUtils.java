/*
 * Deletes accounting vouchers tied to source bills and turns every failure into an error record
 * keyed by bill ID. voucherDeleteDataCollect fills two voucher-to-bills maps from the dap and
 * event tracker tables, and deleteVoucherOperation later reads those maps. Event vouchers that
 * share a bill are gathered into groups, and every other voucher is deleted in batches, either
 * serially or on a shared four-thread pool. Each deletion runs in its own new transaction: a
 * standalone batch keeps its partial success, while a group is rolled back on any failure. Deleted
 * vouchers and the caller's not-pushed vouchers are passed to
 * VoucherOperationSubsequentProcess.deleteVoucherSSP.
 */
package kd.fi.v2.fah.voucher.delete;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.constant.enums.event.EventReverseStatusEnum;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;

public class NewVoucherUtils {

    /**
     * Shared by every method here, including the pool worker threads.
     */
    private static final Log logger = LogFactory.getLog(NewVoucherUtils.class);

    
    /**
     * Static pool shared across all requests, so concurrent deletions compete for the same four
     * threads; the summary log in directDeleteParallel reports the size 4 as a literal.
     */
    private static final ThreadPool DELETE_VCH_POOL =
        ThreadPools.newFixedThreadPool("fi/ai/fah/deleteVoucher", 4);


    /**
     * Fills the task's two maps in place and returns nothing, so it must run before
     * deleteVoucherOperation reads those maps; an empty ID set or blank bill type leaves them
     * unchanged.
     */
    public static void voucherDeleteDataCollect(FahDeleteVoucherRequestTask requestTask) {
        if (requestTask.getBillIds().isEmpty() || StringUtils.isBlank(requestTask.getBillType())) {
            return;
        }
        // For "ai_event" the real source bill type is held per group, so each group is queried
        // under its own key instead of the task's bill type.
        if ("ai_event".equals(requestTask.getBillType())) {
            Map<String, List<Long>> billTypeGroups = requestTask.getBillTypeGroups();
            for (Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
                List<Long> subIdList = billTypeGroup.getValue();
                String aiEventBillType = billTypeGroup.getKey();
                // Bills are queried 2000 at a time, which keeps each IN list bounded; for example
                // 4500 IDs become three batches of 2000, 2000 and 500.
                List<List<Long>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(subIdList, 2000);
                for (List<Long> spIds : splitbatch) {
                    queryVoucherData(spIds, aiEventBillType, requestTask.getVoucherAndBillIdMap_dap(),
                        requestTask.getVoucherAndBillIdMap_event());
                }
            }
        } else {
            // The ID collection is copied into a list because splitbatch takes a List.
            List<List<Long>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(new ArrayList<>(requestTask.getBillIds()), 2000);
            for (List<Long> spIds : splitbatch) {
                queryVoucherData(spIds, requestTask.getBillType(), requestTask.getVoucherAndBillIdMap_dap(),
                    requestTask.getVoucherAndBillIdMap_event());
            }
        }
    }

    /**
     * Appends to both maps, so repeated calls across batches accumulate into one voucher-to-bills
     * mapping; a voucher can list several bills and a bill can appear under several vouchers.
     */
    private static void queryVoucherData(List<Long> billIds, String billType,
        Map<Long, List<Long>> voucherAndBillIdMap_dap, Map<Long, List<Long>> voucherAndBillIdMap_event) {
        if (billIds.isEmpty() || StringUtils.isBlank(billType)) {
            return;
        }
        SqlBuilder sql_dap = new SqlBuilder();
        sql_dap.append("select fsourcebillid,fvoucherid from t_ai_daptracker where fbilltype = ?", new Object[] {billType})
            .append(" and ").appendIn("fsourcebillid", billIds.toArray());
        // The flag is matched case-insensitively, and when the parameter is absent or anything
        // other than "true" reversed dap rows are read too.
        if ("true".equalsIgnoreCase(SysParamConfig.get("ai.dap.open.reverse.voucher"))) {
            // 找到未被红冲的凭证
            sql_dap.append("and freverseflag = ?", new Object[] {EventReverseStatusEnum.DEFAULT.getCode()});
        }
        
        // try-with-resources closes the DataSet even if a row read throws.
        try (DataSet queryDataSet_dap =
            DB.queryDataSet("kd.bos.ext.fi.ai.operation.DeleteVoucherValidator", DBRoute.of("fi"), sql_dap)) {
            for (Row row : queryDataSet_dap) {
                Long fsourcebillid = row.getLong("fsourcebillid");
                Long fvoucherid = row.getLong("fvoucherid");
                // Keyed by voucher ID, so all bills of one voucher collect into one list across
                // every batch.
                voucherAndBillIdMap_dap.computeIfAbsent(fvoucherid, v -> new ArrayList<>()).add(fsourcebillid);
            }
        }
        SqlBuilder sql = new SqlBuilder();
        // Only event tracker rows with fstatus "4" and freverseflag "0" are read, and distinct
        // removes repeated header/bill pairs before they reach the map.
        sql.append("select distinct fgl_header_id,fsrc_billid from t_fah_evt_tracker where fsrc_billtype = ?", new Object[] {billType})
            .append(" and fstatus = ? ", new Object[] {"4"})
            .append(" and freverseflag = ? ", new Object[] {EventReverseStatusEnum.DEFAULT.getCode()})
            .appendIn("and fsrc_billid", billIds.toArray());
        // Event results go to a separate map because later grouping by shared bills is done only
        // on event vouchers.
        try (DataSet queryDataSet = DB.queryDataSet("kd.bos.ext.fi.ai.v2.fah.dao.FahVoucherDao", DBRoute.of("fi"), sql)) {
            for (Row row : queryDataSet) {
                Long fglHeaderId = row.getLong("fgl_header_id");
                Long fsrcBillid = row.getLong("fsrc_billid");
                voucherAndBillIdMap_event.computeIfAbsent(fglHeaderId, v -> new ArrayList<>()).add(fsrcBillid);
            }
        }
    }

    /**
     * Deletes everything in the two maps and returns per-bill errors. The maps are only read here,
     * notPushVoucher IDs are left out of every deletion, and the not-pushed list still gets the
     * subsequent process at the end. That final step throws if it fails.
     */
    public static List<OperateErrorInfo> deleteVoucherOperation(Map<Long, List<Long>> voucherAndBillIdMap_dap,
        Map<Long, List<Long>> voucherAndBillIdMap_event, List<Long> notPushVoucher, long requestId) {
        List<OperateErrorInfo> result = new ArrayList<>();
        if (voucherAndBillIdMap_dap.isEmpty() && voucherAndBillIdMap_event.isEmpty()) {
            return result;
        }
        // directDelete holds vouchers that can be deleted one by one; groupDelete holds sets that
        // must succeed or fail together.
        List<Long> directDelete = new ArrayList<>();
        List<Collection<Long>> groupDelete = new ArrayList<>();
        if (!voucherAndBillIdMap_dap.isEmpty()) {
            // Dap vouchers are never grouped; every one goes to the direct path.
            directDelete.addAll(voucherAndBillIdMap_dap.keySet());
        }
        if (!voucherAndBillIdMap_event.isEmpty()) {
            // repeatArrangeAlgorithm fills groupDelete and returns only the event vouchers that
            // share no bill with another voucher.
            directDelete.addAll(repeatArrangeAlgorithm(voucherAndBillIdMap_event, groupDelete));
        }
        OperateOption op = OperateOption.create();
        op.setVariableValue("mechanism","true");
        op.setVariableValue("ishasright", String.valueOf(true));
        op.setVariableValue("source_of_bill_operation", String.valueOf(true));
        // Any one voucher is enough to ask for the entity name, which is then used for every batch
        // and group; it is picked before not-pushed vouchers are filtered out.
        Long voucherId = 0L;
        if (!directDelete.isEmpty()) {
            voucherId = directDelete.get(0);
        } else if (!voucherAndBillIdMap_event.isEmpty()) {
            voucherId = voucherAndBillIdMap_event.keySet().iterator().next();
        }
        //调用ai的服务获取凭证对应的实体标识
        String entity = (String)DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService", "getVoucherEntity",
            new Object[] {voucherId});
        directDelete.removeAll(notPushVoucher);
        // 0L is a long and boxes to Long, so this calls remove(Object) and drops a zero voucher
        // ID, not the element at index 0.
        directDelete.remove(0L);
        // The batch size comes from a system parameter with a default of 2000; a non-numeric value
        // makes parseInt throw before any deletion.
        int batchSize_deleteVoucher =
            Integer.parseInt(SysParamConfig.get("fi.ai.fah.voucher.delete.batch.size", "2000"));
        List<List<Long>> splitBatch = DapBuildVoucherCommonUtil.splitbatch(directDelete, batchSize_deleteVoucher);
        // 多批次且开启并行删除时并行处理，否则逐批串行删除
        if (splitBatch.size() > 1 && !voucherAndBillIdMap_event.isEmpty() && FahOptimizeControlPanel.getDeleteVchParallelEnable()) {
            result.addAll(directDeleteParallel(entity, splitBatch, voucherAndBillIdMap_event, voucherAndBillIdMap_dap, op, requestId));
        } else {
            for (List<Long> directDeleteBatch : splitBatch) {
                List<OperateErrorInfo> errorInfoList_direct = deleteVoucherOp(entity, directDeleteBatch,
                    voucherAndBillIdMap_event, voucherAndBillIdMap_dap, op, false, requestId);
                result.addAll(errorInfoList_direct);
            }
        }
        // true makes deleteGroupVoucher combine several groups into one delete call, falling back
        // to one call per group on failure.
        boolean batchDelete = true;
        List<OperateErrorInfo> errorInfoList_group = deleteGroupVoucher(groupDelete, batchDelete, entity,
            voucherAndBillIdMap_event, voucherAndBillIdMap_dap, notPushVoucher, op, requestId);
        result.addAll(errorInfoList_group);
        //未推送的凭证直接执行删除后续处理
        if (!notPushVoucher.isEmpty()) {
            // A new transaction keeps this step apart from the batch deletions, which already
            // committed in their own transactions and are not undone by this rollback.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    VoucherOperationSubsequentProcess.deleteVoucherSSP(notPushVoucher, requestId);
                } catch (Exception e) {
                    txHandle.markRollback();
                    logger.error("--NewVoucherUtils-notPushVoucher--executeOperate--notPushVoucher:{}, Exception:{}", notPushVoucher,
                        ExceptionUtils.getExceptionStackTraceMessage(e));
                    // The exception is rethrown, so the caller gets no error list even though
                    // earlier deletions stand.
                    throw new RuntimeException("VoucherOperationSubsequentProcess.deleteVoucherSSP err,", e);
                }
            }
        }
        return result;
    }

    /**
     * 批量单凭证路径 N 个 batch 并行删除，失败 batch 再串行重试一次。
     * 每 batch 复用 deleteVoucherOp（isGroupDelete=false）。
     */
    private static List<OperateErrorInfo> directDeleteParallel(String entity, List<List<Long>> splitBatch,
        Map<Long, List<Long>> voucherAndBillIdMap_event, Map<Long, List<Long>> voucherAndBillIdMap_dap,
        OperateOption op, long requestId) {
        ConcurrentLinkedQueue<List<Long>> failedBatches = new ConcurrentLinkedQueue<>();
        // The trace ID is read on the calling thread and set on each worker so that their logs
        // share the request's trace.
        final String traceId = RequestContext.get().getTraceId();
        final long tParallelStart = System.currentTimeMillis();
        List<Future<Boolean>> futures = new ArrayList<>(splitBatch.size());
        for (List<Long> directDeleteBatch : splitBatch) {
            // Each batch shares the same read-only maps and option object with the other tasks;
            // only failedBatches is written concurrently, hence the concurrent queue.
            futures.add(DELETE_VCH_POOL.submit(() -> {
                RequestContext.get().setTraceId(traceId);
                long tDirect = System.currentTimeMillis();
                List<OperateErrorInfo> batchError = deleteVoucherOp(entity, directDeleteBatch,
                    voucherAndBillIdMap_event, voucherAndBillIdMap_dap, op, false, requestId);
                // Any error in a batch marks the whole batch for retry, even when most of its
                // vouchers were deleted.
                if (!batchError.isEmpty()) {
                    failedBatches.add(directDeleteBatch);
                }
                logger.info("FAH_DELVCH_PARALLEL|reqId={}|stage=batchDel|cost={}ms|vchSize={}|failed={}",
                    requestId, System.currentTimeMillis() - tDirect, directDeleteBatch.size(), !batchError.isEmpty());
                return Boolean.TRUE;
            }));
        }
        // Blocks until every task finishes; an exception from a task or an interrupted wait is
        // logged and that batch is added to failedBatches for the serial retry.
        for (Future<Boolean> f : futures) {
            try {
                f.get();
            } catch (Exception e) {
                logger.error("--NewVoucherUtils-directDeleteParallel:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
                failedBatches.add(splitBatch.get(futures.indexOf(f)));
            }
        }
        long parallelCost = System.currentTimeMillis() - tParallelStart;
        // 串行重试失败 batch，只返回重试后的错误信息
        List<OperateErrorInfo> result = new ArrayList<>();
        int retryBatchCnt = 0, retryVchCnt = 0;
        long retryCost = 0L;
        // Errors from the first parallel attempt are discarded, so a batch that succeeds on retry
        // reports nothing. For example, 5 batches of 2000 with 2 failing give retryBatch=2 and
        // retryVch=4000.
        if (!failedBatches.isEmpty()) {
            retryBatchCnt = failedBatches.size();
            long tRetry = System.currentTimeMillis();
            for (List<Long> failedBatch : failedBatches) {
                List<OperateErrorInfo> retryError = deleteVoucherOp(entity, failedBatch,
                    voucherAndBillIdMap_event, voucherAndBillIdMap_dap, op, false, requestId);
                result.addAll(retryError);
                retryVchCnt += failedBatch.size();
            }
            retryCost = System.currentTimeMillis() - tRetry;
        }
        logger.info("FAH_DELVCH_PARALLEL_FINISH|reqId={}|stage=summary|totalBatch={}|poolSize={}|parallelCost={}ms|retryBatch={}|retryVch={}|retryCost={}ms|remainError={}",
            requestId, splitBatch.size(), 4, parallelCost, retryBatchCnt, retryVchCnt, retryCost, result.size());
        return result;
    }

    /**
     * With batchDelete true, groups are merged into larger all-or-nothing calls; with false, each
     * group is deleted on its own. The method calls itself with false to split a failed merged
     * call into its groups.
     */
    protected static List<OperateErrorInfo> deleteGroupVoucher(List<Collection<Long>> groupDelete, boolean batchDelete,
        String voucherEntity, Map<Long, List<Long>> voucherAndBillIdMap_event,
        Map<Long, List<Long>> voucherAndBillIdMap_dap, List<Long> notPushVoucher, OperateOption option,
        long requestId) {
        // A null or empty group list yields an immutable empty list.
        if (CollectionUtils.isEmpty(groupDelete)) {
            return Collections.emptyList();
        }
        List<OperateErrorInfo> allErrorInfoList = new ArrayList<>(8);
        if (batchDelete) {
            List<Long> combineGroup = new ArrayList<>(8);
            List<Collection<Long>> combineGroupList = new ArrayList<>(8);
            int batchSize_deleteVoucher =
                Integer.parseInt(SysParamConfig.get("fi.ai.fah.voucher.delete.batch.size", "2000"));
            for (int i = 0; i < groupDelete.size(); i++) {
                Collection<Long> oneGroupVchList = groupDelete.get(i);
                // Copying into a set lets not-pushed and zero IDs be removed without changing
                // groupDelete's own collections.
                Set<Long> oneGroupVchSet = new HashSet<>(oneGroupVchList);
                notPushVoucher.forEach(oneGroupVchSet::remove);
                oneGroupVchSet.remove(0L);
                // An empty last group still falls through to the flush below, so the groups gathered
                // before it are deleted.
                if (oneGroupVchSet.isEmpty() && i < groupDelete.size() - 1) {
                    continue;
                }
                // Whole groups are appended and never split, so a merged call can exceed the batch
                // size: with a size of 2000 and groups of 800, 900 and 700, the flush happens at
                // 2400.
                combineGroup.addAll(oneGroupVchSet);
                combineGroupList.add(oneGroupVchSet);
                // The size test is checked after each non-empty group, and the last index also
                // triggers a flush.
                if (combineGroup.size() >= batchSize_deleteVoucher || i == (groupDelete.size() - 1)) {
                    List<OperateErrorInfo> errorInfoList =
                        deleteVoucherOp(voucherEntity, combineGroup, voucherAndBillIdMap_event,
                            voucherAndBillIdMap_dap, option, true, requestId);
                    // A failed merge of several groups is retried group by group, and only those
                    // retry errors are kept; a lone group's errors are kept as they are because a
                    // retry would repeat the same call.
                    if (!errorInfoList.isEmpty() && combineGroupList.size() > 1) {
                        logger.error(
                            "deleteGroupVoucher failed, try delete again begin, errorInfoList.size: {}, groupDelete.size: {}, combineGroupList.size: {}",
                            errorInfoList.size(), groupDelete.size(), combineGroupList.size());
                        List<OperateErrorInfo> errorInfoList_sub =
                            deleteGroupVoucher(combineGroupList, false, voucherEntity, voucherAndBillIdMap_event,
                                voucherAndBillIdMap_dap, notPushVoucher, option, requestId);
                        logger.error(
                            "deleteGroupVoucher failed, try delete again end, errorInfoList_sub.size: {}, groupDelete.size: {}, combineGroupList.size: {}",
                            errorInfoList_sub.size(), groupDelete.size(), combineGroupList.size());
                        allErrorInfoList.addAll(errorInfoList_sub);
                    } else {
                        allErrorInfoList.addAll(errorInfoList);
                    }
                    // Both buffers are reset after each flush so the next merge starts empty.
                    combineGroup.clear();
                    combineGroupList.clear();
                }
            }
        } else {
            for (Collection<Long> batchVoucher : groupDelete) {
                // removeAll changes the caller's collection in place; on the recursive path these
                // are the copies made above.
                batchVoucher.removeAll(notPushVoucher);
                if (batchVoucher.isEmpty()) {
                    continue;
                }
                List<OperateErrorInfo> errorInfoList =
                    deleteVoucherOp(voucherEntity, batchVoucher, voucherAndBillIdMap_event, voucherAndBillIdMap_dap,
                        option, true, requestId);
                allErrorInfoList.addAll(errorInfoList);
            }
        }
        return allErrorInfoList;
    }

    /**
     * Deletes one batch in a new transaction and maps every failure onto bill IDs from both maps.
     * With isGroupDelete, any failure rolls back the whole batch and the subsequent process is
     * skipped. Without it, vouchers that were deleted stay deleted and get the subsequent process.
     * A null or empty batch returns an immutable empty list.
     */
    protected static List<OperateErrorInfo> deleteVoucherOp(String voucherEntity, Collection<Long> batchVoucher,
        Map<Long, List<Long>> voucherAndBillIdMap_event, Map<Long, List<Long>> voucherAndBillIdMap_dap,
        OperateOption option, boolean isGroupDelete, long requestId) {
        if (CollectionUtils.isEmpty(batchVoucher)) {
            return Collections.emptyList();
        }
        List<OperateErrorInfo> result = new ArrayList<>(8);
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                OperationResult operationResult =
                    OperationServiceHelper.executeOperate("delete", voucherEntity, batchVoucher.toArray(), option);
                // Success keys come back as Objects and are converted through their string form to
                // Long.
                List<Long> successVchIds = operationResult.getSuccessPkIds().stream()
                        .map(m -> Long.parseLong(m.toString())).collect(Collectors.toList());
                if (operationResult.isSuccess()) {
                    //删除凭证完成后冲销过的状态要修改过来
                    VoucherOperationSubsequentProcess.deleteVoucherSSP(successVchIds,requestId);
                } else {
                    //组删除失败时回滚事务
                    if (isGroupDelete) {
                        // Only the rollback flag is set here; the rollback happens when the
                        // try-with-resources closes the handle.
                        txHandle.markRollback();
                    }

                    // In batch mode the vouchers that were deleted stay committed, so their
                    // subsequent processing runs even though others failed.
                    if (!isGroupDelete) {
                        //删除凭证完成后冲销过的状态要修改过来
                        VoucherOperationSubsequentProcess.deleteVoucherSSP(successVchIds, requestId);
                    }

                    //关联凭证：删除失败的关联凭证要返回错误信息
                    Set<Long> relateVoucher = isGroupDelete ? new HashSet<>(batchVoucher) : new HashSet<>(2);
                    // Collects every bill already given a specific error, so the related-voucher
                    // message below is not added for the same bill.
                    Set<Long> deleteVchErrorBillIds = new HashSet<>(8);
                    Set<Long> errorPkSet = new HashSet<>(8);
                    // 默认所有凭证都删除失败
                    Set<Long> otherErrorPkSet = new HashSet<>(batchVoucher);
                    // In batch mode the deleted vouchers stay committed, so they are not failures.
                    if (!isGroupDelete) {
                        otherErrorPkSet.removeAll(successVchIds);
                    }
                    for (IOperateInfo error : operationResult.getAllErrorOrValidateInfo()) {
                        // 异常的凭证
                        OperateInfo opErr = (OperateInfo)error;
                        // An error without a Long key is skipped, so its voucher stays in
                        // relateVoucher and may get the related message instead.
                        if (!(opErr.getPkValue() instanceof Long)) {
                            logger.info("OperateInfo.pkValue not instanceof Long, pk: {}, msg: {}",
                                opErr.getPkValue(), opErr.getMessage());
                            continue;
                        }
                        // Removing the failing voucher from relateVoucher leaves only the group
                        // members that failed just because of it.
                        Long pkValue = (Long)opErr.getPkValue();
                        errorPkSet.add(pkValue);
                        relateVoucher.remove(pkValue);

                        Set<Long> billIds = new HashSet<>(8);
                        List<Long> billIds1 = voucherAndBillIdMap_event.get(pkValue);
                        List<Long> billIds2 = voucherAndBillIdMap_dap.get(pkValue);
                        if (CollectionUtils.isNotEmpty(billIds1)) {
                            billIds.addAll(billIds1);
                        }
                        if (CollectionUtils.isNotEmpty(billIds2)) {
                            billIds.addAll(billIds2);
                        }
                        deleteVchErrorBillIds.addAll(billIds);
                        // One error per bill is built, so a voucher linked to three bills yields
                        // three entries carrying the same message.
                        List<OperateErrorInfo> errorInfoList = buildErrorInfoList(billIds, opErr.getMessage());
                        result.addAll(errorInfoList);
                    }
                    /* errorInfo未包含deleteVoucher删除的错误凭证ID */
                    if (errorPkSet.isEmpty()) {
                        // No Long-keyed error was found, so the overall message is applied to the
                        // bills of every voucher in the batch that was not deleted, and
                        // relateVoucher is emptied.
                        String msg = operationResult.getMessage();
                        Set<Long> billIds = new HashSet<>(8);
                        for (Long otherErrorVchPk : otherErrorPkSet) {
                            relateVoucher.remove(otherErrorVchPk);
                            List<Long> billIds1 = voucherAndBillIdMap_event.get(otherErrorVchPk);
                            List<Long> billIds2 = voucherAndBillIdMap_dap.get(otherErrorVchPk);
                            if (CollectionUtils.isNotEmpty(billIds1)) {
                                billIds.addAll(billIds1);
                            }
                            if (CollectionUtils.isNotEmpty(billIds2)) {
                                billIds.addAll(billIds2);
                            }
                        }
                        deleteVchErrorBillIds.addAll(billIds);
                        List<OperateErrorInfo> errorInfoList = buildErrorInfoList(billIds, msg);
                        result.addAll(errorInfoList);
                    }
                    // Reached only in group mode. For example, with group {A,B}, A failing on
                    // bills {1,2} and B on bills {2,3}, B remains, its bills {2,3} minus {1,2}
                    // leave {3}, and bill 3 gets the related message.
                    if (!relateVoucher.isEmpty()) {
                        String msg = ResManager.loadKDString("单据存在删除失败的凭证，故当前凭证无法删除。", "NewVoucherUtils_0", "fi-ai-mservice", new Object[0]);
                        Set<Long> allRelateBillIds = new HashSet<>(8);
                        for (Long vid : relateVoucher) {
                            Set<Long> relateBillIds = new HashSet<>(8);
                            List<Long> billIds1 = voucherAndBillIdMap_event.get(vid);
                            List<Long> billIds2 = voucherAndBillIdMap_dap.get(vid);
                            if (CollectionUtils.isNotEmpty(billIds1)) {
                                relateBillIds.addAll(billIds1);
                            }
                            if (CollectionUtils.isNotEmpty(billIds2)) {
                                relateBillIds.addAll(billIds2);
                            }
                            allRelateBillIds.addAll(relateBillIds);
                        }
                        //过滤所有凭证对应单据后如果与已删除删除失败的凭证有交集单据也去掉，只返回关联的其他凭证或者单据ID
                        allRelateBillIds.removeAll(deleteVchErrorBillIds);
                        List<OperateErrorInfo> errorInfoList = buildErrorInfoList(allRelateBillIds, msg);
                        result.addAll(errorInfoList);
                    }
                }
            } catch (Exception e) {
                // 事务回滚、 返回异常信息
                txHandle.markRollback();
                // Any exception from the delete or the subsequent process rolls back the whole
                // batch, so every voucher's bills get the exception message.
                logger.error("--NewVoucherUtils--executeOperate--Exception:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
                for (Long vchId : batchVoucher) {
                    Set<Long> billIds = new HashSet<>(8);
                    List<Long> billIds1 = voucherAndBillIdMap_event.get(vchId);
                    List<Long> billIds2 = voucherAndBillIdMap_dap.get(vchId);
                    if (CollectionUtils.isNotEmpty(billIds1)) {
                        billIds.addAll(billIds1);
                    }
                    if (CollectionUtils.isNotEmpty(billIds2)) {
                        billIds.addAll(billIds2);
                    }
                    List<OperateErrorInfo> errorInfoList = buildErrorInfoList(billIds, e.getMessage());
                    result.addAll(errorInfoList);
                }
            }
        }
        return result;
    }

    /**
     * 组装单据-凭证对应的错误信息
     */
    private static List<OperateErrorInfo> buildErrorInfoList(Collection<Long> billIds, String message) {
        // No bills means no error record, so a voucher found in neither map leaves no trace in the
        // result.
        if (CollectionUtils.isEmpty(billIds)) {
            return Collections.emptyList();
        }
        List<OperateErrorInfo> errorInfoList = new ArrayList<>(billIds.size());
        for (Long id : billIds) {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setLevel(ErrorLevel.Error);
            errorInfo.setMessage(message);
            // The record's primary key is the bill ID, not the voucher ID, so callers see errors
            // per source bill.
            errorInfo.setPkValue(id);
            errorInfo.setTitle(ResManager.loadKDString("删除凭证", "NewVoucherUtils_1", "fi-ai-mservice", new Object[0]));
            errorInfoList.add(errorInfo);
        }
        return errorInfoList;
    }


    /**
     * 将通过单据相互关联的凭证归入 groupDelete，返回可直接删除的凭证
     */
    private static List<Long> repeatArrangeAlgorithm(Map<Long, List<Long>> voucherAndBillIdMap_event,
        List<Collection<Long>> groupDelete) {
        // Works on a graph where vouchers are linked through shared bills and collects each
        // connected part of two or more vouchers as one group; vouchers with no shared bill are
        // returned for direct deletion.
        List<Long> result = new ArrayList<>();
        // Inverts voucher→bills into bill→vouchers so the vouchers of any bill can be found
        // directly.
        Map<Long, List<Long>> billAndVoucherMap = new HashMap<>();
        voucherAndBillIdMap_event.entrySet()
            .forEach(entry -> entry.getValue().forEach(billId -> billAndVoucherMap.computeIfAbsent(billId, v -> new ArrayList<>()).add(entry.getKey())));
        // The bill count bounds the loop below; each round marks at least one new bill, so the
        // walk cannot run more rounds than there are bills.
        int maxSize = billAndVoucherMap.size();
        Set<Long> repeatVoucher = new HashSet<>();
        // A bill with more than one voucher puts all of its vouchers in repeatVoucher, which holds
        // the possible starting points.
        billAndVoucherMap.entrySet().forEach(entry -> {
            if (entry.getValue().size() > 1) {
                repeatVoucher.addAll(entry.getValue());
            }
        });
        // No bill is shared, so every event voucher can be deleted alone and groupDelete stays
        // unchanged.
        if (repeatVoucher.isEmpty()) {
            result.addAll(voucherAndBillIdMap_event.keySet());
            return result;
        }
        for (Long voucherId : repeatVoucher) {
            // A voucher already reached from an earlier start belongs to that group, so starting
            // again would only rebuild it.
            if (groupDelete.stream().anyMatch(group -> group.contains(voucherId))) {
                continue;
            }
            Set<Long> currVoucherGroup = new HashSet<>();
            currVoucherGroup.add(voucherId);
            Set<Long> hasCalculateBill = new HashSet<>();
            Set<Long> newBill = new HashSet<>();
            List<Long> bills = voucherAndBillIdMap_event.get(voucherId);
            newBill.addAll(bills);
            int currMaxSize = maxSize;
            // Alternates between adding the vouchers of new bills and collecting their bills not
            // yet seen. For example, V1→[b1], V2→[b1,b2] and V3→[b2] grow from {V1} to {V1,V2} and
            // then to {V1,V2,V3}.
            while (!newBill.isEmpty() && (currMaxSize--) >= 0) {
                hasCalculateBill.addAll(newBill);
                for (Long bill : newBill) {
                    currVoucherGroup.addAll(billAndVoucherMap.get(bill));
                }
                newBill.clear();
                for (Long currVoucherId : currVoucherGroup) {
                    Set<Long> newBills = new HashSet<>(voucherAndBillIdMap_event.get(currVoucherId));
                    // 之前迭代已计算过的单据不再计算
                    newBills.removeAll(hasCalculateBill);
                    newBill.addAll(newBills);
                }
            }
            // A fresh copy is stored so later work cannot change a recorded group.
            groupDelete.add(new HashSet<>(currVoucherGroup));
        }

        // Any voucher outside every group shares no bill with another voucher; in the example
        // above a V4→[b3] would be returned here.
        for (Long voucherId : voucherAndBillIdMap_event.keySet()) {
            if (groupDelete.stream().noneMatch(group -> group.contains(voucherId))) {
                result.add(voucherId);
            }
        }
        return result;
    }
}
