/*
 * Helpers for voucher generation. They regroup and merge a ledger voucher's entry rows, undo what
 * a task wrote for given source bills, lock related bills per bill type, and load flex-field
 * configs for a mapping strategy. Undoing runs in two stages. Ledger vouchers go through the
 * platform "delete" operation after optBeforeDelete reverses posting, checking and auditing. Ids
 * that operation could not remove are deleted by SQL only when FahOptimizeControlPanel allows it;
 * otherwise a KDBizException is thrown. Business-voucher and DAP-tracker tables are cleared with
 * raw SQL on the "gl" route, always entry tables before header tables.
 */
package kd.fi.ai.mservice.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntryGroupKey;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.singlebillaction.UnionGLVoucherHelper;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.bd.service.voucher.TempVoucherService;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.v2.fah.OperateOptionUtils;
import kd.fi.v2.fah.dao.BaseFlexFieldDao;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Holds only static helpers and keeps no state of its own, apart from the logger and the
 * ThreadCache entries written by getInputFlexProp.
 */
public class BuildVoucherUtils {

    private static final Log logger = LogFactory.getLog(BuildVoucherUtils.class);

    /**
     * 聚合前重新设置分录行的分组逻辑
     */
    public static Map<GLVoucherEntryGroupKey, GLVoucherEntry> rebuildEntryGroupKey(GLVoucher glVoucher, UnionGLVoucherHelper unionHelper) {
        // groupRows maps each distinct group key to the first row that produced it; that row then
        // absorbs every later row with the same key.
        Map<GLVoucherEntryGroupKey, GLVoucherEntry> groupRows = new HashMap<>(glVoucher.getEntryRows().size());
        // The rows are copied before the voucher's list is cleared, because the loop rebuilds that
        // same list in place and could not iterate it while adding to it.
        List<GLVoucherEntry> entryRows = new ArrayList<>(glVoucher.getEntryRows());
        glVoucher.getEntryRows().clear();
        for (GLVoucherEntry row : entryRows) {
            GLVoucherEntryGroupKey groupKey = unionHelper.CreateEntryGroupKey(glVoucher, row);
            // Example: rows A, B, C where A and C yield equal keys leave the voucher with [A, B];
            // C is merged into A by MergeVchEntryRow and dropped from the list.
            if (groupRows.containsKey(groupKey)) {
                unionHelper.MergeVchEntryRow(glVoucher, groupRows.get(groupKey), row);
            } else {
                groupRows.put(groupKey, row);
                glVoucher.getEntryRows().add(row);
            }
        }
        // The returned map holds the same row objects now in the voucher, so changing a row
        // through the map also changes the voucher.
        return groupRows;
    }

    /**
     * 重新计算当前任务凭证重复的数据-以单据ID还原
     *
     * @param billids    单据ID
     * @param start      创建时间
     * @param billtype   单据类型
     */
    public static void rebackCurrTaskBuildVoucherData(Set<Long> billids, Date start, String billtype) {
        // 重新计算本次任务凭证重复的数据
        //查询业务凭证数据(刪除对应凭证)
        Set<Long> bizvids = new HashSet<>(16);
        // Booked dates of the matched business vouchers are kept only to bound the sharding hint
        // below by their minimum and maximum.
        List<Date> bookedDates = new ArrayList<>(billids.size());
        // The createtime >= start filter limits deletion to rows written since this task began;
        // rows for the same bills from earlier runs are not touched.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(BuildVoucherUtils.class.getName(),
                "ai_bizvoucher", "id,bookeddate", new QFilter[]{
                        new QFilter("sourcebillid", "in", billids),
                        new QFilter("sourcebill", "=", billtype),
                        new QFilter("createtime", ">=", start)},
                null)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                bizvids.add(row.getLong("id"));
                bookedDates.add(row.getDate("bookeddate"));
            }
        }

        // Both bounds stay null when no business voucher matched, and the hint is then narrowed by
        // bill type alone. Example: booked dates d1 < d2 < d3 give minDate d1 and maxDate d3.
        Date maxDate = null;
        Date minDate = null;
        if (bookedDates.size() > 0) {
            maxDate = bookedDates.stream().max(Date::compareTo).get();
            minDate = bookedDates.stream().min(Date::compareTo).get();
        }

        //查询dap关系数据(刪除对应凭证)
        Set<Long> vids = new HashSet<>(16);
        Set<Long> dapids = new HashSet<>(16);
        // Tracker rows supply both their own ids and the ledger voucher ids they point to, so each
        // is deleted separately below; this table is filtered on createdate rather than
        // createtime.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(BuildVoucherUtils.class.getName(),
                "ai_daptracker", "id,voucherid", new QFilter[]{
                        new QFilter("sourcebillid", "in", billids),
                        new QFilter("billtype", "=", billtype),
                        new QFilter("createdate", ">=", start)},
                null)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                dapids.add(row.getLong("id"));
                vids.add(row.getLong("voucherid"));
            }
        }

        //删除本次任务的凭证数据
        try (TXHandle txHandle = TX.requiresNew()) {
            List<HintCondition> hints = new ArrayList<>(4);
            hints.add(new HintCondition("fsourcebill", FilterType.eq, billtype));
            if (minDate != null) {
                hints.add(new HintCondition("Fbookeddate", FilterType.ge, minDate));
            }

            if (maxDate != null) {
                hints.add(new HintCondition("Fbookeddate", FilterType.le, maxDate));
            }

            // The hint restricts the sharded t_ai_bizvoucher statements inside this block to the
            // bill type and booked-date range found above.
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ai_bizvoucher",
                    hints.toArray(new HintCondition[0])).prepareShardingIndex()) {
                if (!vids.isEmpty()) {
                    // The default batch of 500 is replaced by the "dap.daptracker.querybatch"
                    // setting when that is not empty; a non-numeric value throws
                    // NumberFormatException, which the catch below wraps into DapException.
                    int batch = 500;
                    String querybatch = ConfigurationUtil.getString("dap.daptracker.querybatch");
                    if (StringUtils.isNotEmptyEx(querybatch)) {
                        batch = Integer.parseInt(querybatch);
                    }
                    logger.info(String.format("BuildVoucherUtils待删除的凭证总共有---%s---条", vids.size()));
                    List<Set<Long>> nsVoucherLists = DapBuildVoucherCommonUtil.splitSet(vids, batch);
                    for (Set<Long> nsVoucherList : nsVoucherLists) {
                        // A copy is passed to the delete operation, so nsVoucherList stays intact
                        // for deleteVoucherbyOperationResult, which removes the successfully
                        // deleted ids from it.
                        OperationResult operationResult = invokeDeleteVoucherOpt("gl_voucher", new HashSet<>(nsVoucherList), createDeleteVoucherOpt());
                        deleteVoucherbyOperationResult(nsVoucherList, operationResult);
                    }
                }

                // Type 1 clears business-voucher entry and header tables in chunks built by
                // splitSet with size 1000.
                if (!bizvids.isEmpty()) {
                    List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(bizvids, 1000);
                    for (Set<Long> ids : splitSet) {
                        batchExcuteDelData(ids, 1);
                    }
                }

                // Type 2 clears tracker entry and header tables the same way.
                if (!dapids.isEmpty()) {
                    List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(dapids, 1000);
                    for (Set<Long> ids : splitSet) {
                        batchExcuteDelData(ids, 2);
                    }
                }
            } catch (Throwable e) {
                // Every failure, including a KDBizException from the fallback check or a bad batch
                // setting, rolls back the deletes made so far and is rethrown with the bill ids,
                // bill type and start time.
                txHandle.markRollback();
                throw new DapException("rebackCurrTaskBuildVoucherData is error:sids:" + billids + ";billtype:" + billtype + ";start:" + start, e);
            }
        }
    }

    /**
     * Acts only when the delete operation failed. It removes from the caller's set the ids the
     * operation reports as deleted, then deletes the rest directly. Example: batch {1, 2, 3} with
     * success ids [1] leaves {2, 3}. Their ledger rows, temp vouchers, and the business vouchers
     * and trackers linked to them are then deleted by DB.
     */
    private static void deleteVoucherbyOperationResult(Set<Long> nsVoucherList, OperationResult operationResult) {
        // 删除失败
        if (!operationResult.isSuccess()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds != null && !successPkIds.isEmpty()) {
                for (Object successPkId : successPkIds) {
                    nsVoucherList.remove(successPkId);
                }
            }
            if (!nsVoucherList.isEmpty()) {
                // Without permission for database deletion, the whole task fails here with the
                // operation's message and up to 20 error lines.
                if (!FahOptimizeControlPanel.allowDeleteVchByDB()) {
                    throw new KDBizException(ResManager.loadKDString("保存或提交凭证失败，触发凭证删除操作执行失败：“%1$s”。",
                            "BuildVoucherUtils_0", "fi-ai-mservice", buildOptResultErrorMsg(operationResult)));
                }
                // Order is ledger vouchers, then temp vouchers, then business-voucher and tracker
                // rows found through their ledger voucher id.
                int size = DeleteServiceHelper.delete("gl_voucher", new QFilter("id", "in", nsVoucherList).toArray());
                logger.info(String.format("通过数据库删除的记录有---%s---条", size));
                TempVoucherService.deleteByIds(nsVoucherList.toArray(new Long[0]));
                batchExcuteDelDataFromVid(nsVoucherList);
            }
        }
    }

    /**
     * 重新计算当前任务凭证重复的数据-仅还原未生成DAP关系的单据的业务凭证
     *
     * @param billids    单据ID
     * @param start      创建时间
     * @param billtype   单据类型
     */
    public static void rebackCurrTaskBizVoucherData(Set<Long> billids, Date start, String billtype) {
        // 重新计算本次任务凭证重复的数据
        //排除已存在dap关系数据的单据
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(BuildVoucherUtils.class.getName(),
                "ai_daptracker", "id,sourcebillid", new QFilter[]{new QFilter("sourcebillid", "in", billids),
                        new QFilter("billtype", "=", billtype), new QFilter("createdate", ">=", start)},
                null)) {
            // Bills that already have a tracker row since start are removed from the caller's
            // billids set, which is changed in place; their data is left as it is.
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                billids.remove(row.getLong("sourcebillid"));
            }
        }
        // When every bill had a tracker row, nothing is queried or deleted.
        if (!billids.isEmpty()) {
            Set<Long> bizvids = new HashSet<>(16);
            List<Date> bookedDates = new ArrayList<>(billids.size());
            //查询业务凭证数据
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(BuildVoucherUtils.class.getName(),
                    "ai_bizvoucher", "id,bookeddate", new QFilter[]{
                            new QFilter("sourcebillid", "in", billids),
                            new QFilter("sourcebill", "=", billtype),
                            new QFilter("createtime", ">=", start)},
                    null)) {
                Iterator<Row> iterator = queryDataSet.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    bizvids.add(row.getLong("id"));
                    bookedDates.add(row.getDate("bookeddate"));
                }
            }
            if (!bizvids.isEmpty()) {
                List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(bizvids, 1000);
                //删除本次任务的业务凭证数据
                Date maxDate = bookedDates.stream().max(Date::compareTo).get();
                Date minDate = bookedDates.stream().min(Date::compareTo).get();


                // Unlike rebackCurrTaskBuildVoucherData, all three hints are always set here,
                // because the dates exist whenever this branch runs.
                HintCondition hintBillType = new HintCondition("fsourcebill", FilterType.eq, billtype);
                HintCondition hintDateMin = new HintCondition("Fbookeddate", FilterType.ge, minDate);
                HintCondition hintDateMax = new HintCondition("Fbookeddate", FilterType.le, maxDate);

                // No new transaction is opened here, so these deletes join whatever transaction
                // the caller holds.
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ai_bizvoucher",
                        new HintCondition[]{hintBillType, hintDateMin, hintDateMax}).prepareShardingIndex()) {
                    for (Set<Long> ids : splitSet) {
                        batchExcuteDelData(ids, 1);
                    }
                }
            }

        }
    }

    /**
     * @param type 1-业务凭证, 2-dap关系
     */
    private static void batchExcuteDelData(Set<Long> ids, int type) {
        // Returning on an empty set avoids running SQL with an empty placeholder list.
        if (ids.isEmpty()) {
            return;
        }
        if (type == 1) {
            // All ids are passed as parameters, so the placeholder text must hold exactly
            // ids.size() markers.
            String joinIds = QFilterBuilder.buildSQLParamHolder(ids.size());
            // Entry rows are deleted before their header rows, which leaves no entry pointing at a
            // removed header. A type other than 1 or 2 deletes nothing.
            DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucherentry where fid in " + joinIds, ids.toArray());
            DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucher where fid in " + joinIds, ids.toArray());
        }
        if (type == 2) {
            String joinIds = QFilterBuilder.buildSQLParamHolder(ids.size());
            DB.execute(DBRoute.of("gl"), "delete from t_ai_daptrackerentry where fid in " + joinIds, ids.toArray());
            DB.execute(DBRoute.of("gl"), "delete from t_ai_daptracker where fid in " + joinIds, ids.toArray());
        }
    }

    /**
     * Removes business vouchers and trackers by the ledger voucher id they reference rather than
     * by their own id; subqueries reach the entry rows through the headers. Public because the
     * platform stand-in's delete operation on gl_voucher does the same for the vouchers it deletes.
     */
    public static void batchExcuteDelDataFromVid(Set<Long> vids) {
        if (vids.isEmpty()) {
            return;
        }

        String joinIds = QFilterBuilder.buildSQLParamHolder(vids.size());
        DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucherentry where fid in " +
                "(select fid from t_ai_bizvoucher where fglvoucherid in " + joinIds + ")", vids.toArray());
        DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucher where fglvoucherid in " + joinIds, vids.toArray());
        DB.execute(DBRoute.of("gl"), "delete from t_ai_daptrackerentry where fid in " +
                "(select fid from t_ai_daptracker where fvoucherid in " + joinIds + ")", vids.toArray());
        DB.execute(DBRoute.of("gl"), "delete from t_ai_daptracker where fvoucherid in " + joinIds, vids.toArray());
    }

    /**
     * Groups every related bill id by the bill types in multiRelationGroupMap and locks each
     * type's ids in one batch. Locked ids are recorded in the task context, and each
     * second-calculation bill is mapped to the locked subset of its related ids. Example:
     * secondBillId {10: [1, 2], 11: [2, 3]} with group map {A: {1, 2}, B: {3}} gives A: [1, 2, 2]
     * and B: [3]. If every lock succeeds, the bill iterated first among 10 and 11 gets id 2.
     */
    public static Map<Long, Set<Long>> batchRequireLockData_mutext(
            ISingleTaskContext taskContext,
            Map<Object, List<Long>> secondBillId,
            Map<String, Set<Long>> multiRelationGroupMap) {
        Map<Long, Set<Long>> result = new HashMap<>(secondBillId.size());
        //分组的多关联类型为空，直接返回
        if (multiRelationGroupMap.isEmpty()) {
            return result;
        }
        //k-二次计算单据id,v-二次计算单据的所有联查单据id集合
        Iterator<Map.Entry<Object, List<Long>>> reiterator = secondBillId.entrySet().iterator();
        //k-单据类型,v-二次计算单据的所有联查单据id集合结合该单据类型下
        Map<String, List<Long>> netGroupRebillMap = new HashMap<>(16);
        while (reiterator.hasNext()) {
            Map.Entry<Object, List<Long>> billAndRebill = reiterator.next();
            //二次计算单据联查的所有单据id
            List<Long> reIds = billAndRebill.getValue();
            // 通过所有单据类型,对查出来的所有单据id归类
            reIds.stream().forEach(v -> {
                // An id found in several types' sets is queued under each type; an id found in
                // none is never locked and never appears in the result.
                List<String> collect = multiRelationGroupMap.entrySet().stream()
                        .filter(c -> c.getValue().contains(v))
                        .map(Map.Entry::getKey).collect(Collectors.toList());
                for (String billType : collect) {
                    netGroupRebillMap.computeIfAbsent(billType, b -> new ArrayList<>(16)).add(v);
                }
            });
        }
        Set<Long> lockSuccessBillIds = new HashSet<>(16);
        Iterator<Map.Entry<String, List<Long>>> iterator = netGroupRebillMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Long>> next = iterator.next();
            String billtype = next.getKey();
            List<Long> ids = next.getValue();
            // 对ids加锁
            if (taskContext.getShowInfo()) {
                logger.info("--DAP--batchTryLockData:begin------oldIds:" + ids + ";billtype:" + billtype);
            }
            // Duplicates collapse when the list becomes a set; only the returned ids count as
            // locked.
            Set<Long> lockId = MutexRequireUtil.requireMutexBatch(billtype, new HashSet<>(ids));
            lockSuccessBillIds.addAll(lockId);

            // Locked ids are appended to the task's mutex list and stored under
            // usedRelaBills[billtype][bookId]; put replaces any earlier set for the same type and
            // book.
            taskContext.getReBillLockFormMutexL().addAll(lockId);
            Map<Long, Set<Long>> longSetMap = taskContext.getGenVoucherMemoryMergeTask().getUsedRelaBills().computeIfAbsent(billtype, k -> new HashMap(8));
            long bookId = taskContext.getBookInfo().getBookId();
            longSetMap.put(bookId, lockId);
            if (taskContext.getShowInfo()) {
                logger.info("--DAP--batchTryLockData:end------getLockIds:" + lockId);
                // Logging only: each size is the number of book entries recorded for a bill type,
                // not the number of bills.
                Set<Long> useBill = taskContext.getGenVoucherMemoryMergeTask().getUsedRelaBills().get(billtype).get(bookId);
                List<String> billTypes = new ArrayList<>(useBill.size());
                List<Integer> sizes = new ArrayList<>(useBill.size());
                taskContext.getGenVoucherMemoryMergeTask().getUsedRelaBills().forEach((k, v) -> {
                    billTypes.add(k);
                    sizes.add(v.size());
                });
                logger.info("--DAP--UsedRelaBills:billType:{}, size:{}.", billTypes, sizes);
            }
        }
        for (Map.Entry<Object, List<Long>> row : secondBillId.entrySet()) {
            Object mainId = row.getKey();
            // removeAll gives each locked id to at most one main bill, the first one iterated that
            // lists it. Main ids are parsed from toString, so keys must print as longs.
            Set<Long> ids = row.getValue().stream().filter(lockSuccessBillIds::contains).collect(Collectors.toSet());
            lockSuccessBillIds.removeAll(ids);
            result.put(Long.parseLong(mainId.toString()), ids);
        }
        return result;
    }

    /**
     * 获取映射策略的维度列表，key-维度字段id,value-维度
     *
     * @param flexMappingId 策略单据id
     */
    public static Map<Long, FlexFieldCfg> getInputFlexProp(Long flexMappingId) {
        Map<Long, FlexFieldCfg> result = new HashMap<>();
        // Mapping id 0 yields an empty map, which is not cached.
        if (flexMappingId.longValue() == 0L) {
            return result;
        }

        // The cached map is the same instance returned to every caller in the thread, so changes a
        // caller makes are seen by later calls.
        String key = "BuildVoucherUtils_getInputFlexProp" + flexMappingId;
        if (ThreadCache.exists(key)) {
            return (Map<Long, FlexFieldCfg>) ThreadCache.get(key);
        }

        DynamicObject valmapdata = BusinessDataServiceHelper.loadSingleFromCache(flexMappingId,
                "fah_valmap_typenew");
        // If no mapping record is found, the empty map is returned uncached, so the lookup runs
        // again on the next call.
        if (valmapdata != null) {
            // The structure referenced by struc.id provides the input-parameter field group; each
            // field is keyed by its own id.
            MappingStructureMeta mappingStructureMeta =
                    BaseFlexFieldDao.loadFlexFieldGrpCfgByMappingType(new QFilter("id", "=", valmapdata.getLong("struc.id")));
            FlexFieldGrpCfg grpCfg = mappingStructureMeta.getInputParamMeta();
            Iterator<FlexFieldCfg> iterator = grpCfg.iterator();
            while (iterator.hasNext()) {
                FlexFieldCfg data = iterator.next();
                result.put(data.getId(), data);
            }
            ThreadCache.put(key, result);
        }
        return result;
    }

    public static OperateOption createDeleteVoucherOpt() {
        return OperateOptionUtils.createDeleteVoucherOpt();
    }

    /**
     * optBeforeDelete reverses voucher states and returns the ids that still exist. If none exist,
     * a successful result is built without calling the operation, so ids already gone never show
     * up as failures.
     */
    public static OperationResult invokeDeleteVoucherOpt(String entity, Set<Object> ids, OperateOption operateOption) {
        Set<Object> existIds = optBeforeDelete(entity, ids);
        if (existIds.isEmpty()) {
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            return result;
        }
        return OperationServiceHelper.executeOperate("delete", entity, existIds.toArray(), operateOption);
    }

    /**
     * Collects existing ids and, among them, those posted, those whose ischeck equals "c" and
     * those whose billstatus equals "C". It then runs antipost, voucheruncheck and unaudit in that
     * order. A failed step is only logged; the delete that follows reports any vouchers still
     * blocked.
     */
    private static Set<Object> optBeforeDelete(String entity, Set<Object> ids) {
        Set<Object> existIds = new HashSet<>(ids.size());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(BuildVoucherUtils.class.getName(), entity, "id,billstatus,ischeck,ispost", new QFilter("id", "in", ids).toArray(), null)) {
            Set<Object> postedIds = new HashSet<>(64);
            Set<Object> checkedIds = new HashSet<>(64);
            Set<Object> auditIds = new HashSet<>(64);
            for (Row row : dataSet) {
                existIds.add(row.get("id"));
                if (row.getBoolean("ispost")) {
                    postedIds.add(row.get("id"));
                }
                if ("c".equals(row.getString("ischeck"))) {
                    checkedIds.add(row.get("id"));
                }
                if ("C".equals(row.getString("billstatus"))) {
                    auditIds.add(row.get("id"));
                }
            }
            if (!postedIds.isEmpty()) {
                OperationResult operationResult = OperationServiceHelper.executeOperate(
                        "antipost", entity,
                        postedIds.toArray(), createDeleteVoucherOpt());
                if (!operationResult.isSuccess()) {
                    logger.error("凭证反过账操作失败：{}", operationResult.getMessage());
                }
            }
            if (!checkedIds.isEmpty()) {
                OperationResult operationResult = OperationServiceHelper.executeOperate(
                        "voucheruncheck", entity,
                        checkedIds.toArray(), createDeleteVoucherOpt());
                if (!operationResult.isSuccess()) {
                    logger.error("凭证反复核操作失败：{}", operationResult.getMessage());
                }
            }
            if (!auditIds.isEmpty()) {
                OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit", entity,
                        auditIds.toArray(), createDeleteVoucherOpt());
                if (!operationResult.isSuccess()) {
                    logger.error("凭证反审核操作失败：{}", operationResult.getMessage());
                }
            }
        }
        logger.info("optBeforeDelete input vchIds count:{}, existing vchIds count:{}", ids.size(), existIds.size());
        return existIds;
    }

    /**
     * When database deletion is allowed, the operation result is ignored and the vouchers are
     * removed directly; otherwise a KDBizException carries the operation's errors.
     */
    public static void handleFailedDeleteVchOpt(OperationResult operationResult, String entity, Set<Object> ids) {
        if (FahOptimizeControlPanel.allowDeleteVchByDB()) {
            deleteVchDataByDB(entity, ids);
            return;
        }
        throw new KDBizException(ResManager.loadKDString("保存或提交凭证失败，触发凭证删除操作执行失败：“%1$s”。",
                "BuildVoucherUtils_0", "fi-ai-mservice", buildOptResultErrorMsg(operationResult)));
    }



    /**
     * Deletes ledger rows through DeleteServiceHelper, then temp vouchers, then business-voucher
     * and tracker rows found by ledger voucher id, entries before headers. Converting to Long[]
     * requires every id to be a Long, or an ArrayStoreException is thrown.
     */
    public static void deleteVchDataByDB(String entity, Set<Object> ids) {
        if (!ids.isEmpty()) {
            int size = DeleteServiceHelper.delete(entity, new QFilter("id", "in", ids).toArray());
            TempVoucherService.deleteByIds(ids.toArray(new Long[0]));
            logger.info(String.format("通过数据库删除的记录有---%s---条", size));

            String joinIds = QFilterBuilder.buildSQLParamHolder(ids.size());

            logger.info("开始删除失败的业务凭证");
            DB.execute(DBRoute.of("gl"),
                    "delete from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where fglvoucherid in " + joinIds + ")", ids.toArray());
            DB.execute(DBRoute.of("gl"),
                    "delete from t_ai_bizvoucher where fglvoucherid in " + joinIds, ids.toArray());
            logger.info("开始删除失败的DAP关系");
            DB.execute(DBRoute.of("gl"),
                    "delete from t_ai_daptrackerentry where fid in (select fid from t_ai_daptracker where fvoucherid in " + joinIds + ")", ids.toArray());
            DB.execute(DBRoute.of("gl"),
                    "delete from t_ai_daptracker where fvoucherid in " + joinIds, ids.toArray());

            logger.info(String.format("总记录有---%s---条", ids.size()));
        }
    }

    /**
     * Builds the operation message, or "" when null, followed by up to 20 error or validation
     * messages joined with newlines. Example: message "X" with 25 errors gives "X" followed by
     * errors 1 to 20; no separator is added between "X" and the first error.
     */
    public static String buildOptResultErrorMsg(OperationResult operationResult) {
        String errorMsg = operationResult.getMessage();
        if (null == errorMsg) {
            errorMsg = "";
        }
        // op结果里的校验错误信息也拼接进去，最多取前20条
        List<IOperateInfo> errors = operationResult.getAllErrorOrValidateInfo();

        if (null != errors && !errors.isEmpty()) {
            List<IOperateInfo> operateInfoList = errors.subList(0, Math.min(errors.size(), 20));
            String errorStr = operateInfoList.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
            errorMsg += errorStr;
        }
        return errorMsg;
    }

    /**
     * 判断是否跳过凭证生成
     *
     * @param taskContext     本次任务
     * @param tplEntryCompiler 生成分录的策略
     */
    public static boolean isSkipGenerate(ISingleTaskContext taskContext, TplEntryCompiler tplEntryCompiler) {
        // 非自动平衡分录且仅生成分组分录时才判断
        if (!tplEntryCompiler.getVchTempEntry().isAutoBal() && taskContext.isOnlyGenGroupEntry() &&
                taskContext.getSrcEntityType() != null &&
                tplEntryCompiler.getSelectedSourceEntity() != null) {
            // Only reached for a non-auto-balancing template entry when the task generates group
            // entries only and both entity types are known.
            MainEntityType srcEntityType = taskContext.getSrcEntityType();
            EntityType entity = tplEntryCompiler.getSelectedSourceEntity();
            // The owning bill is found by walking up: a sub-entry's grandparent, an entry's
            // parent, or the entity itself when it is the header.
            String billType = entity.getName();
            if (entity instanceof SubEntryType) {
                billType = entity.getParent().getParent().getName();
            } else if (entity instanceof EntryType) {
                billType = entity.getParent().getName();
            }
            // 所选实体属于源单时，只有分组分录不跳过
            if (StringUtils.isEquals(srcEntityType.getName(), billType)) {
                // Example: source bill S with group entry G: selecting entry G of S returns false,
                // so it is generated; selecting another entry of S or S's header returns true, so
                // it is skipped.
                return !StringUtils.isEquals(entity.getName(), taskContext.getGroupEntryName());
            } else {
                // A selected entity owned by a bill other than the source is always skipped.
                return true;
            }
        }
        // When any precondition above fails, generation is never skipped.
        return false;
    }

    public static SequenceReader getSequenceReader(String routeKey) {
        // A new reader is built on each call for the route named by routeKey; nothing is cached.
        return new SequenceReader(new DBRoute(routeKey));
    }

}
