/*
 * Merges generated general-ledger vouchers that share a header group key into fewer vouchers,
 * saves them, and moves the tracker, business-voucher, entry and build-report rows from the
 * pre-merge ids to the merged ids. mergeGLVouchers groups the input by template and then by
 * account book, and hands each group to mergeGLVoucherByOneTemplate. That method folds vouchers
 * and entries in memory through merge and mergeOneVoucher, then does all writes inside one new
 * transaction, runs the save and optional submit operations, and registers write-back calls on a
 * distributed-transaction session. The maps gl2gl, gl2glSet and gle2gleSet are built by merge and
 * read by every later step. A finally block deletes entry rows whose voucher header never reached
 * t_gl_voucher.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FahDB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.DapBillnoUtil;
import kd.fi.ai.enums.ZeroAmountSysParamEnum;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntryGroupKey;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.ContextData;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.factory.EntrySortFactory;
import kd.fi.ai.mservice.builder.factory.IVoucherEntrySort;
import kd.fi.ai.mservice.builder.helper.TplHelper;
import kd.fi.ai.mservice.builder.reporter.BuildVchReportUtils;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.mservice.builder.singlebillaction.UnionGLVoucherHelper;
import kd.fi.ai.mservice.dtxservice.response.VoucherParam;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.MergeUtil;
import kd.fi.ai.util.PeriodUtil;
import kd.fi.ai.util.TccUtil;
import kd.fi.ai.util.VoucherCashFlowUtils;
import kd.fi.ai.util.VoucherSaveHelper;
import kd.fi.bd.service.budgetaccounting.BudgetAccountingService;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.utils.ParamUtils;
import kd.fi.v2.fah.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class MergeGLVoucherServiceUtil {
    private static final Log logger = LogFactory.getLog(MergeGLVoucherServiceUtil.class);

    /**
     * Convenience overload that passes an empty serialized build context, so restoreContext adds
     * nothing, and a fresh map for budget entry ids, so the ids recorded for budget accounting are
     * not returned to the caller.
     */
    public static String mergeGLVouchers(List<GLVoucher> glVouchers, String billEntityKey, String vch_tpl_entry_sort, List<DynamicObject> trackersNotToSave, Map<Long, Integer> glVoucher_seq_entry) {
        return mergeGLVouchers(glVouchers, billEntityKey, vch_tpl_entry_sort, trackersNotToSave, glVoucher_seq_entry, "", new HashMap<>());
    }

    /**
     * Returns null when every book group succeeds; otherwise it returns a localized "merge failed"
     * message that wraps a group's message, and a later failing group overwrites an earlier one.
     * insertedVoucherIds is filled with voucher id to entry ids passed to budget accounting, and
     * glVoucher_seq_entry is updated in place with each voucher's next entry sequence. Empty input
     * returns null before any database access, including the cleanup in finally.
     */
    public static String mergeGLVouchers(List<GLVoucher> glVouchers, String billEntityKey, String vch_tpl_entry_sort, List<DynamicObject> trackersNotToSave, Map<Long, Integer> glVoucher_seq_entry, String buildVchContext, Map<Long, Set<Long>> insertedVoucherIds) {
        if (glVouchers.isEmpty())
            return null;
        Map<Long, List<GLVoucher>> templateGrpVoucher = new HashMap<>(2);
        // Every input id is kept here so the finally block can find vouchers that have entry rows
        // but no header.
        Set<Long> allGLVoucherIds = new HashSet<>(glVouchers.size());

        for (GLVoucher v : glVouchers) {
            templateGrpVoucher.computeIfAbsent(v.getTemplateId(), k -> new ArrayList<>()).add(v);
            allGLVoucherIds.add(v.getId());
        }
        String result = null;
        try {
            // All distinct template ids are loaded in one call, and each template is then looked
            // up by its group key.
            Map<Long, VCHTemplate> tps = new TplHelper().loadVchTemplates(templateGrpVoucher.keySet());
            for (Map.Entry<Long, List<GLVoucher>> gp : templateGrpVoucher.entrySet()) {
                VCHTemplate tp = tps.get(gp.getKey());
                // Vouchers merge only within the same template and the same account book, because
                // each book supplies its own exchange table, period type, org and budget flag to
                // the union helper.
                Map<Long, List<GLVoucher>> bookGrpVoucher = new HashMap<>(2);
                for (GLVoucher v : gp.getValue()) {
                    bookGrpVoucher.computeIfAbsent(v.getBookId(), k -> new ArrayList<>()).add(v);
                }
                for (Map.Entry<Long, List<GLVoucher>> bvs : bookGrpVoucher.entrySet()) {
                    // Each template-and-book group merges and saves in its own transaction, so one
                    // group can fail while another group's vouchers stay saved.
                    String tpr = mergeGLVoucherByOneTemplate(tp.getEntryMergeOption(), billEntityKey, bvs.getValue(), vch_tpl_entry_sort, trackersNotToSave, glVoucher_seq_entry, bvs.getKey(), buildVchContext, insertedVoucherIds);
                    if (tpr != null) {
                        result = String.format(ResManager.loadKDString("合并失败：%s", "MergeGLVoucherServiceUtil_0", "fi-ai-mservice", new Object[0]), tpr);
                    }
                }
            }
            return result;
        } finally {
            // 凭证头未入库的凭证，删除其残留的凭证分录
            SqlBuilder sbd = new SqlBuilder();
            // Ids still found in t_gl_voucher have a saved header; after removeAll only ids
            // without a header remain, and their t_gl_voucherentry rows are removed.
            sbd.append("select fid from t_gl_voucher where ");
            sbd.appendIn("fid", new ArrayList<>(allGLVoucherIds));
            List<Object> existIDs = new ArrayList<>(16);

            // The header lookup runs on the fi route, while the entry delete below runs on the gl
            // route.
            try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.mservice.service.MergeGLVoucherImpl", DBRoute.of("fi"), sbd)) {
                for (Row row : queryDataSet) {
                    existIDs.add(row.getLong("fid"));
                }
            }
            allGLVoucherIds.removeAll(existIDs);
            if (allGLVoucherIds.size() > 0) {
                // Deletes in chunks of up to 1000 ids: a chunk flushes when the counter reaches a
                // multiple of 1000 or the last id, so 2500 orphan ids give chunks of 1000, 1000
                // and 500, each id being one parameter row of the batch.
                int i = 0;
                Set<Long> tmpIDs = new HashSet<>(1000);
                for (long glid : allGLVoucherIds) {
                    tmpIDs.add(glid);
                    i++;
                    if (i % 1000 == 0 || i == allGLVoucherIds.size()) {
                        List<Object[]> params = tmpIDs.stream().map(l -> new Object[]{l}).collect(Collectors.toList());
                        wrap(DBRoute.of("gl"), "delete from t_gl_voucherentry where fid = ?", params);
                        tmpIDs.clear();
                    }
                }
            }
        }
    }

    private static String mergeGLVoucherByOneTemplate(VchTplEntryMergeOption entryOption, String billEntityKey,
                                                      List<GLVoucher> glVouchers, String vch_tpl_entry_sort, List<DynamicObject> trackersNotToSave,
                                                      Map<Long, Integer> glVoucher_seq_entry, Long bookId, String buildVchContext,
                                                      Map<Long, Set<Long>> insertedVoucherIds) {
        String result_message = null;
        // If any voucher in the group is flagged for submit, the whole group is saved and then
        // submitted; otherwise the vouchers are only saved.
        List<GLVoucher> isSubmitGlVoucherCol = glVouchers.stream().filter(v -> v.getIssubmit()).
                collect(Collectors.toList());
        String mergeOp = isSubmitGlVoucherCol.isEmpty() ? "save" : "submit";

        logger.info("####mergeGLVoucherByOneTemplate:mergeOp-" + mergeOp);

        AcctBookInfo acctBookInfo = new AcctBookInfo();
        // The book's exchange table, period type, org and budget flag go into AcctBookInfo for the
        // union helper; the current period and books type are read again later for the period
        // lookup of each booked date.
        DynamicObject qubook = QueryServiceHelper.queryOne("gl_accountbook", "id,exratetable.id,bookstype.id,isbudget,org.id,periodtype.id,curperiod.id", new QFilter("id", "=", bookId).toArray());
        acctBookInfo.setExchangeTableID(qubook.getLong("exratetable.id"));
        acctBookInfo.setBookId(bookId);
        acctBookInfo.setPeriodTypeId(qubook.getLong("periodtype.id"));
        long currPeriodId = qubook.getLong("curperiod.id");
        acctBookInfo.setAcctOrgId(qubook.getLong("org.id"));
        acctBookInfo.setBudget(qubook.getBoolean("isbudget"));
        UnionGLVoucherHelper unionHelper = new UnionGLVoucherHelper(acctBookInfo, entryOption);

        // Keyed by header group key; the first voucher seen with a key is the survivor, and every
        // later voucher with that key is folded into it, so the order of glVouchers decides which
        // id survives.
        Map<GLVoucherGroupKey, GLVoucher> result = new HashMap<>(glVouchers.size());
        // gl2gl maps each input id to its survivor id, and a survivor maps to itself; gl2glSet
        // maps each survivor to every id it covers, itself included; voucherIdAndSourcebillIds
        // maps each input id to source bill ids for failure reports; gle2gleSet maps a surviving
        // entry id to the entry ids it absorbed.
        Map<Long, Long> gl2gl = new HashMap<>(glVouchers.size());
        Map<Long, Set<Long>> gl2glSet = new HashMap<>(16);
        Map<Long, Set<Long>> voucherIdAndSourcebillIds = new HashMap<>(16);
        Map<Long, Set<Long>> gle2gleSet = new HashMap<>(16);
        // Example: vouchers A and B share key K and C has key K2, so result is {K:A, K2:C}, gl2gl
        // is {A:A, B:A, C:C} and gl2glSet is {A:{A,B}, C:{C}}.
        for (GLVoucher glVoucher : glVouchers) {
            merge(unionHelper, result, gl2gl, gl2glSet, voucherIdAndSourcebillIds, gle2gleSet, glVoucher);
        }
        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setBookInfo(acctBookInfo);
        IBuildVchContext bvc = new BuildVchContext();
        bvc.getBooks().put(acctBookInfo.getBookId(), acctBookInfo);
        // Copies the accounts and cash flow items from the serialized context, when one is given,
        // so the cash-flow clearing below works with them.
        restoreContext(buildVchContext,bvc);
        taskContext.setBuildVchContext(bvc);
        // Starts with the survivors' numbers, using an empty string when a number is null;
        // saveGLVoucher overwrites them with the assigned bill numbers, which updateDap and the
        // write-back then use.
        Map<Long, String> glVoucherNoMap = new HashMap<>(result.size());
        for (GLVoucher gv : result.values()) {
            glVoucherNoMap.put(gv.getId(), gv.getNumber() != null ? gv.getNumber() : "");
        }
        DBRoute glRoute = DBRoute.of("gl");
        int batch = 500;
        // Operation batch size defaults to 500 and can be overridden by the
        // dap.daptracker.querybatch setting; a non-numeric value throws NumberFormatException
        // here, before the transaction opens.
        String querybatch = ConfigurationUtil.getString("dap.daptracker.querybatch");
        if (StringUtils.isNotEmptyEx(querybatch)) {
            batch = Integer.parseInt(querybatch);
        }
        long s1 = System.currentTimeMillis();
        // Copy of the survivor ids; on operation errors errorResultProcess removes the succeeded
        // ids from it in place.
        Set<Object> glVoucherIds = new HashSet<>(glVoucherNoMap.keySet());

        // The session runs on the ai route; write-back calls are registered on it after a
        // successful save, and it is rolled back in the catch block below.
        ECSession ecSession = DtxFactory.createEC("generate_voucher");
        ecSession.setDbRoute(DBRoute.of("ai"));
        String sortType = vch_tpl_entry_sort;

        // Sorting runs after merging on the input list; survivors are in that list, so their
        // combined entry rows are sorted before the sequences are assigned.
        sortEntry(glVouchers, vch_tpl_entry_sort, taskContext, sortType);
        // 本事务中包含的操作：
        // 1、凭证头、凭证分录保存
        // 2、数据跟踪表
        // 3、业务凭证（更新凭证id和分录id）
        // 4、凭证生成日志
        try (TXHandle x = TX.requiresNew()) {
            try {
                // Only trackers whose voucherid belongs to this group are saved, because the
                // caller's list can also hold trackers for other template or book groups. They are
                // saved before updateDapData rewrites their voucher ids.
                List<DynamicObject> trackersToSave = new ArrayList<>(trackersNotToSave.size());
                Set<Long> voucherIds = glVouchers.stream().map(m -> m.getId())
                        .collect(Collectors.toSet());
                List<DynamicObject> fcol = trackersNotToSave.stream()
                        .filter(f -> voucherIds.contains(f.getLong("voucherid")))
                        .collect(Collectors.toList());
                trackersToSave.addAll(fcol);
                // All trackers are saved with the entity type of the first one.
                if (trackersToSave.size() > 0)
                    SaveServiceHelper.save(trackersToSave.get(0).getDataEntityType(), trackersToSave.toArray());
                // 获取合并后的凭证全部记账日期
                Set<Date> dateCol = result.values().stream().map(data -> data.getBookedDate()).collect(Collectors.toSet());
                // Each group holds at least one voucher, so result and dateCol are never empty and
                // get() has a value.
                Date maxDate = dateCol.stream().max(Date::compareTo).get();
                Date minDate = dateCol.stream().min(Date::compareTo).get();
                // These hints narrow the sharded business-voucher tables to this bill type and the
                // booked-date range of the merged vouchers; every later sharded update in this
                // transaction reuses them.
                HintCondition hintBillType = new HintCondition("fsourcebill", FilterType.eq, billEntityKey);
                HintCondition hintDateMin = new HintCondition("Fbookeddate", FilterType.ge, minDate);
                HintCondition hintDateMax = new HintCondition("Fbookeddate", FilterType.le, maxDate);
                // 所有记账日期对应的期间信息
                Map<Date,Long> dataAndPeriodMap =new HashMap<>(dateCol.size());
                // One period lookup per distinct booked date rather than one per voucher; the map
                // then gives each voucher its period.
                dateCol.forEach(date->{
                    DynamicObject periodByDate = PeriodUtil.getPeriodByDate(date, acctBookInfo.getPeriodTypeId(), currPeriodId, qubook.getLong("org.id"),  qubook.getLong("bookstype.id"));
                    dataAndPeriodMap.put(date,periodByDate.getLong("id"));
                } );
                // gle2gleSet is filled only while isBizVchEntryWriteGlVchEntryId is on, so with
                // the flag off business entries keep their entry ids.
                if (!gle2gleSet.isEmpty()) {
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet(
                            "t_ai_bizvoucher",
                            hintBillType, hintDateMin, hintDateMax).prepareShardingIndex()) {
                        updateBizEntry(gle2gleSet);
                    }
                }
                // 按组织缓存零金额参数
                Map<Long, ZeroAmountSysParamEnum> zeroAmountParamMap = new HashMap<>(4);
                boolean isClearBizEntry = FahOptimizeControlPanel.isBizVchEntryWriteGlVchEntryId();
                // 获取待清理字段信息
                Map<String,Set<Long>> dataMap =new HashMap<>(4);
                for (GLVoucher v : result.values()) {
                    List<GLVoucherEntry> entries = v.getEntryRows();
                    logger.info("合并后的清理金额为0分录前凭证: " + v.getId() + ", 在内存中的分录数量: " + entries.size());
                    ZeroAmountSysParamEnum zeroAmountParam = ParamUtils.getZeroAmountSysParam(zeroAmountParamMap, v.getOrgId());
                    taskContext.setZeroAmountGenEntryParam(zeroAmountParam);
                    // Zero-amount entries may be removed from the voucher's row list here, which
                    // is why the entry count is logged before and after.
                    DapBuildVoucherCommonUtil.dealZeroAmountEntry(v, zeroAmountParam);
                    logger.info("合并后的清理金额为0分录后凭证: " + v.getId() + ", 在内存中的分录数量: " + entries.size());
                    // 获取当前凭证的期间
                    Long selectPeriodId = dataAndPeriodMap.get(v.getBookedDate());
                    // The context holds exactly one book, so the first entry is that book; its
                    // selected period is set per voucher before the cash-flow clearing reads it.
                    bvc.getBooks().entrySet().iterator().next().getValue().setSelectPeriodId(selectPeriodId);
                    // Collects into dataMap the fields to be cleared on the business side, which
                    // clearMainNSupItem processes after the loop.
                    VoucherCashFlowUtils.clearCashFlowAndSupData(v,bvc, true,null,dataMap,gl2glSet,isClearBizEntry);
                    // glVoucher_seq_entry holds the next entry sequence per voucher and starts at
                    // 1; a voucher with three entries and no stored value gets sequences 1, 2 and
                    // 3 and stores 4, so a later call continues from 4.
                    Integer integer = glVoucher_seq_entry.get(v.getId());
                    int seq = integer != null ? integer : 1;
                    for (GLVoucherEntry ge : entries) {
                        // Each entry's id is set to the id of the voucher that now owns it.
                        ge.setId(v.getId());
                        ge.setSeq(seq++);
                    }
                    // The next sequence is stored before saveBigGLEntry may clear the entries, so
                    // a voucher whose entries were saved early never keeps the value 1.
                    glVoucher_seq_entry.put(v.getId(), seq);
                    // Entry lists over 10000 rows are written to the database here and emptied, so
                    // the later header save carries no entries for that voucher.
                    saveBigGLEntry(insertedVoucherIds, acctBookInfo, taskContext, v, entries);
                }

                // 开启清理时清理dataMap中记录的数据
                clearMainNSupItem(hintBillType, hintDateMin, hintDateMax,isClearBizEntry,dataMap);
                // 分录序号仍为1的合并凭证没有分录，需要删除
                Set<Long> needDelVchIds = glVoucher_seq_entry.entrySet().stream().filter(f -> f.getValue().equals(1)).map(Map.Entry::getKey).filter(gl2glSet::containsKey).collect(Collectors.toSet());
                List<GLVoucher> glVoucherCol=  result.values().stream().filter(f->!needDelVchIds.contains(f.getId())).collect(Collectors.toList());
                if (!needDelVchIds.isEmpty()) {
                    // Expands each empty survivor to every pre-merge id it covers, so reports and
                    // deletion reach the original vouchers too.
                    Set<Object> noEntryVIds = needDelVchIds.stream().map(gl2glSet::get).flatMap(Collection::stream).collect(Collectors.toSet());
                    buildNoEntryVchReport(noEntryVIds);
                    BuildVoucherUtils.deleteVchDataByDB("gl_voucher", noEntryVIds);
                    logger.info("--DAP--deleteNoEntryVoucher noEntryVchIds size：{}, noEntryVchIds: {}", noEntryVIds.size(), noEntryVIds);
                    // 判断voucherCol是否有数据. 没有就返回提示信息
                    if (glVoucherCol.isEmpty()){
                        result_message = ResManager.loadKDString("没有生成凭证分录，请检查凭证模板分录配置。",
                                "MergeGLVoucherServiceUtil_1", "fi-ai-mservice", new Object[0]);
                    }
                }
                // 过滤掉没有生成分录的凭证保存
                saveGLVoucher(taskContext, glVoucherNoMap, zeroAmountParamMap, glVoucherCol);
                // 生成预算占用之前，要先保存凭证
                if (acctBookInfo.isBudget() && !DapBuildVoucherCommonUtil.getOpenBudgetAccount()) {
                    // Runs after saveGLVoucher, so the entries exist in the database when the
                    // budget service reads them by entry id.
                    for (GLVoucher voucher : glVoucherCol) {
                        generateBudgetAccunt(bookId, voucher, insertedVoucherIds);
                    }
                }
                logger.info("保存凭证耗时：" + (System.currentTimeMillis() - s1));
                logger.info("保存合并后的凭证ID：" + glVoucherIds);
                s1 = System.currentTimeMillis();
                // Rewrites the tracker, business-voucher, entry and report rows from pre-merge ids
                // to survivor ids in batches under the sharding hints.
                updateDapData(gl2gl, glVoucherNoMap, glRoute, hintBillType, hintDateMin, hintDateMax);
                logger.info("保存凭证后更新Dap相关数据耗时：" + (System.currentTimeMillis() - s1));
                List<Object> succPks = new ArrayList<>();
                // deal operations
                if (mergeOp != null) {
                    // Runs the save operation on the stored headers and, for submit, the submit
                    // operation on those that saved; succPks ends up holding the ids that passed
                    // all steps.
                    List<IOperateInfo> error=	executeVoucherOperation(mergeOp, batch, glVoucherIds, succPks);
                    if (!error.isEmpty()) {
                        // Failed vouchers are reported, deleted and their merge data rolled back,
                        // while vouchers that succeeded stay.
                        errorResultProcess(billEntityKey, gl2glSet, voucherIdAndSourcebillIds, glVoucherIds, hintBillType, hintDateMin, hintDateMax, succPks, error);
                        // A message is returned only when nothing succeeded; partial failures are
                        // handled by errorResultProcess without a message.
                        if(succPks.isEmpty()) {
                            result_message=error.get(0).getMessage();
                        }
                    }
                }
                // Write-back covers only succeeded ids; a registration failure is rethrown and
                // lands in the catch below, which rolls back the whole transaction.
                writeBackService(mergeOp, gl2gl, glVoucherNoMap, glRoute, batch, ecSession, succPks);
            } catch (Throwable ouException) {
                // Catching Throwable marks the outer transaction for rollback, so trackers,
                // entries, headers and id rewrites are all undone. The exception is not rethrown;
                // its message is returned, so the caller sees the group failed.
                logger.error("#MergeGLVoucher保存凭证进入数据库失败");
                x.markRollback();
                logger.error(ouException);
                result_message = ouException.getMessage() != null ? ouException.getMessage() : ouException.toString();

                if(ouException instanceof Exception) {
                    Exception ext=(Exception)ouException;
                    // report exception
                    try(TXHandle xc = TX.requiresNew()){
                        try {
                            DapVoucherUtil.generateNewExceptionReport( ext, billEntityKey, ouException.getMessage(), null);
                        }catch(Throwable th) {
                            xc.markRollback();
                        }
                    }
                }
                // Rolls back the distributed-transaction session as well; a failure here is logged
                // and not propagated.
                try {
                    ecSession.rollback();
                } catch (Exception e) {
                    logger.error("tcc rollback error.", e);
                }
            }
        }
        return result_message;
    }

    /**
     * For each batch of succeeded ids, reads the tracker rows and builds bill type to source bill
     * id to Voucher; after submit it replaces the numbers with the billno read back for vouchers
     * in status B, and then registers the write-back only when distributed transactions are
     * enabled.
     */
    private static void writeBackService(String mergeOp, Map<Long, Long> gl2gl, Map<Long, String> glVoucherNoMap, DBRoute glRoute, int batch, ECSession ecSession, List<Object> succPks) {
        Map<String, Map<Long, Voucher>> newBvMap = new HashMap<>(16);
        if (!succPks.isEmpty()) {
            // succPks holds untyped ids from the operation result, so each is turned into a long
            // through its string form.
            List<List<Long>> keyLists = DapBuildVoucherCommonUtil.splitbatch(succPks.stream().map(v -> Long
                    .parseLong(v.toString())).collect(Collectors.toList()), batch);
            for (List<Long> kl : keyLists) {
                setNewBvMap(gl2gl, glVoucherNoMap, glRoute, newBvMap, kl);
            }
            // 一次性查询已提交凭证的编号，并设置到newBvMap中的对应凭证
            if ("submit".equals(mergeOp)) {
                // One query covers all succeeded ids, so the stored numbers are read once rather
                // than once per batch.
                DataSet ds = QueryServiceHelper.queryDataSet(MergeGLVoucherServiceUtil.class.getName(), "gl_voucher",
                        "id,billno", new QFilter[] { new QFilter("id", "in", succPks),new QFilter("billstatus","=","B")}, null);
                try (ds) {
                    Map<Long, String> needChangeNum = new HashMap<>(succPks.size());
                    ds.forEach(v -> needChangeNum.put(v.getLong("id"), v.getString("billno")));
                    for (Map<Long, Voucher> bvMap : newBvMap.values()) {
                        bvMap.entrySet().stream().forEach(e -> e.getValue().setVoucherNo(needChangeNum.getOrDefault(e.getValue().getId(), e.getValue().getVoucherNo())));
                    }
                }
            }
            // write back service. 没有删除操作的
            if (TccUtil.isDtxEnable()) {
                String cloudId = "fi";
                String appId = "ai";
                try {
                    registerWriteBackService(ecSession, newBvMap, cloudId, appId);
                } catch (Exception tccEx) {
                    logger.error("tcc log localtx table error.", tccEx);
                    // Rethrowing lets the caller's catch block roll back the outer transaction and
                    // the session together.
                    throw new KDException(BosErrorCode.systemError, "tcc log localtx table error.", tccEx);
                }
            }
        }
    }

    /**
     * Registers one DapService call per source bill type, each carrying that type's source bill id
     * to Voucher map with the Create operation; the business type is "dap_" plus the bill type and
     * the business info is the list of source bill ids.
     */
    private static void registerWriteBackService(ECSession ecSession, Map<String, Map<Long, Voucher>> newBvMap,
                                                 String cloudId, String appId) {
        // write back service. 没有删除操作的
        for (Map.Entry<String, Map<Long, Voucher>> nbvMap : newBvMap.entrySet()) {
            String sbilltype = nbvMap.getKey();
            Map<Long, Voucher> bvMap = nbvMap.getValue();
            VoucherParam voucherParam = new VoucherParam();
            voucherParam.setBillEntityNumber(sbilltype);
            voucherParam.setBillVoucherMap(bvMap);
            voucherParam.setVoucherOperation(VoucherOperation.Create);
            List<String> bizIds = bvMap.keySet().stream().map(String::valueOf).collect(Collectors.toList());
            ecSession.setBusinessType("dap_" + sbilltype);
            ecSession.setBusinessInfo(bizIds);
            logger.info("#" + sbilltype + "#invorke DapService");
            ecSession.register(cloudId, appId, "DapService", voucherParam);
        }
    }

    /**
     * Public and changes glVoucherIds in place: after the removal it holds only the failed
     * survivor ids, which are reported, deleted through the delete operation and then expanded
     * through gl2glSet to all of their pre-merge ids before the merge data is rolled back.
     */
    public static void errorResultProcess(String billEntityKey, Map<Long, Set<Long>> gl2glSet, Map<Long, Set<Long>> voucherIdAndSourcebillIds, Set<Object> glVoucherIds, HintCondition hintBillType, HintCondition hintDateMin, HintCondition hintDateMax, List<Object> succPks, List<IOperateInfo> error) {
        succPks.forEach(glVoucherIds::remove);
        DynamicObject queryOne = QueryServiceHelper.queryOne("ai_buildreport", "buildtype",
                new QFilter("glvoucher", "=", glVoucherIds.iterator().next()).toArray());
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet(
                "t_ai_bizvoucher",
                hintBillType, hintDateMin, hintDateMax).prepareShardingIndex()) {
            // The report lookup of business vouchers runs under the same sharding hints as the
            // other updates.
            buildFailReport(error, billEntityKey, queryOne.getString("buildtype"), voucherIdAndSourcebillIds);
        }
        long s1 = System.currentTimeMillis();
        deleteVoucher(glVoucherIds);
        logger.info("回滚数据删除凭证操作耗时：" + (System.currentTimeMillis() - s1));
        // Collects every id that was merged into a failed survivor, the survivor included, because
        // rollbackMergeDataByGlVoucher works on pre-merge ids.
        Set<Object> rollBackGLVouherIDs = new HashSet<>(16);
        for (Object id : glVoucherIds) {
            Set<Long> preMergeIds = gl2glSet.get(id);
            if (preMergeIds != null) {
                rollBackGLVouherIDs.addAll(preMergeIds);
            }
        }
        logger.info("####glVoucherIds:" + glVoucherIds + ";rollBackGLVouherIDs:" + rollBackGLVouherIDs);
        // 清数据
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet(
                "t_ai_bizvoucher",
                hintBillType, hintDateMin, hintDateMax).prepareShardingIndex()) {
            MergeUtil.rollbackMergeDataByGlVoucher(rollBackGLVouherIDs);
        }
    }

    @NotNull
    private static List<IOperateInfo> executeVoucherOperation(String mergeOp, int batch,Set<Object> glVoucherIds,
                                                 List<Object> succPks) {
        Map<Object, Object> errorCode = new HashMap<>(glVoucherIds.size());
        long s1 = System.currentTimeMillis();
        OperateOption option = OperateOption.create();
        option.setVariableValue("isdap", "true");
        option.setVariableValue("isFirstOperation", "true");
        // Batches follow the configured batch size; for example, 1200 ids with a batch of 500 give
        // operations on 500, 500 and 200 ids.
        List<List<Object>> glVoucherIdsLists = DapBuildVoucherCommonUtil.splitbatch(new ArrayList<>(glVoucherIds), batch);
        List<IOperateInfo> error=new ArrayList<>();
        for (List<Object> glVoucherIdsList : glVoucherIdsLists
        ) {
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "gl_voucher", glVoucherIdsList.toArray(), option);

            succPks.addAll(saveResult.getSuccessPkIds());
            if (!saveResult.isSuccess()) {
                saveResult.getAllErrorOrValidateInfo()
                        .forEach(v -> errorCode.put(v.getPkValue(), v.getMessage()));
                error.addAll(saveResult.getAllErrorOrValidateInfo());
            }
        }
        logger.info("保存凭证操作耗时：" + (System.currentTimeMillis() - s1));
        s1 = System.currentTimeMillis();
        // submit
        if ("submit".equals(mergeOp) && glVoucherIds != null && !glVoucherIds.isEmpty()) {
            option.removeVariable("isFirstOperation");
            List<List<Object>> succPksLists = DapBuildVoucherCommonUtil.splitbatch(new ArrayList<>(succPks), batch);
            // succPks is cleared after it is split into batches, so after the loop it holds only
            // ids that passed both save and submit; for example, 10 saved and 8 submitted leave 8.
            succPks.clear();
            for (List<Object> succPksList : succPksLists) {
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "gl_voucher", succPksList.toArray(), option);
                submitResult.getAllErrorOrValidateInfo().forEach(v -> errorCode.put(v.getPkValue(), v.getMessage()));
                succPks.addAll(submitResult.getSuccessPkIds());
                error.addAll(submitResult.getAllErrorOrValidateInfo());
                succPks.removeAll(error);
            }
        }
        logger.info("提交凭证操作耗时：" + (System.currentTimeMillis() - s1));
        return error;
    }

    /**
     * Assigns bill numbers by the code rule, records them in glVoucherNoMap, converts each voucher
     * with its org's zero-amount parameter set on the context just before conversion, and saves
     * all headers in one call.
     */
    private static void saveGLVoucher(ISingleTaskContext taskContext, Map<Long, String> glVoucherNoMap,
                                      Map<Long, ZeroAmountSysParamEnum> zeroAmountParamMap, List<GLVoucher> glVoucherCol) {
        // Numbers must exist before the DynamicObjects are built, because the conversion copies
        // the voucher's current number.
        DapBillnoUtil.setGLVoucherBillNo(FahOptimizeControlPanel.getCodeRuleEntity(),new ArrayList<>(glVoucherCol), taskContext);
        glVoucherCol.forEach(v -> {
            long id = v.getId();
            String number = v.getNumber();
            glVoucherNoMap.put(id, number);
        });
        DynamicObject[] vchToSave = glVoucherCol.stream().map(e -> {
            taskContext.setZeroAmountGenEntryParam(ParamUtils.getZeroAmountSysParam(zeroAmountParamMap, e.getOrgId()));
            return e.toDynamicObjectVoucher(taskContext);
        }).toArray(DynamicObject[]::new);
        SaveServiceHelper.save(vchToSave);
    }

    private static void updateDapData(Map<Long, Long> gl2gl, Map<Long, String> glVoucherNoMap, DBRoute glRoute,
                                      HintCondition hintBillType, HintCondition hintDateMin, HintCondition hintDateMax) {
        List<Object[]> params = new ArrayList<>(gl2gl.size());
        int i = 0;
        // 数据操作
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet(
                "t_ai_bizvoucher",
                hintBillType, hintDateMin, hintDateMax).prepareShardingIndex()) {
            for (Map.Entry<Long, Long> me : gl2gl.entrySet()) {
                params.add(new Object[] { me.getValue(), me.getKey() });
                i++;
                if (i % 1000 == 0) {
                    updateDap(glRoute, params, glVoucherNoMap);
                    params.clear();
                }
            }
            if (!params.isEmpty()) {
                updateDap(glRoute, params, glVoucherNoMap);
            }
        }
    }

    /**
     * Clears the collected main and supplementary items on the sharded business tables only when
     * the clearing flag is on.
     */
    private static void clearMainNSupItem(HintCondition hintBillType, HintCondition hintDateMin, HintCondition hintDateMax, boolean isClearBizEntry, Map<String,Set<Long>> dataMap) {
        if (isClearBizEntry) {
            try(ShardingHintContext ctx = ShardingHintContext.createAndSet(
                    "t_ai_bizvoucher",
                    hintBillType, hintDateMin, hintDateMax).prepareShardingIndex()) {
                VoucherCashFlowUtils.clearMainNSupItem(dataMap);
            }
        }
    }

    /**
     * Writes entries straight through VoucherSaveHelper with the voucher's org and period when
     * there are more than 10000 of them. For a budget book without budget accounting opened, it
     * records their entry ids in the same set generateBudgetAccunt fills later, so these ids still
     * reach the budget service after the list is cleared.
     */
    private static void saveBigGLEntry(Map<Long, Set<Long>> insertedVoucherIds, AcctBookInfo acctBookInfo,
                                       ISingleTaskContext taskContext, GLVoucher v, List<GLVoucherEntry> entries) {
        // 大于10000需要全部保存
        if (entries.size() > 10000) {
            DynamicObject glD = v.toDynamicObjectVoucher(taskContext);
            List<DynamicObject> dynCollection = glD.getDynamicObjectCollection("entries");
            VoucherSaveHelper.saveGLVoucherEntries(v.getOrgId(), v.getPeriodId(), dynCollection);
            if (acctBookInfo.isBudget() && !DapBuildVoucherCommonUtil.getOpenBudgetAccount()) {
                Set<Long> set = insertedVoucherIds.computeIfAbsent(v.getId(), k -> new HashSet<>());
                v.getEntryRows().forEach(voucherEntry -> set.add(voucherEntry.getEntryId()));
            }
            // entries is the voucher's own row list, so clearing it leaves the header save and
            // later budget step without these rows.
            entries.clear();
        }
    }

    /**
     * A blank sort setting leaves entries unsorted. A value matching isInteger, such as "2", picks
     * a numbered sort, and any other value is read as a JSON VchTplEntryNewSortOption. When the
     * factory returns null, nothing is sorted.
     */
    private static void sortEntry(List<GLVoucher> glVouchers, String vch_tpl_entry_sort,
                                  ISingleTaskContext taskContext, String sortType) {
        if (StringUtils.isNotBlank(vch_tpl_entry_sort)) {
            if (!isInteger(vch_tpl_entry_sort)) {
                VchTplEntryNewSortOption op = SerializationUtils.fromJsonString(sortType, VchTplEntryNewSortOption.class);
                IVoucherEntrySort entrySort = EntrySortFactory.getEntryNewSort(op, taskContext);
                if (entrySort != null) {
                    for (IVoucher glVoucher : glVouchers) {
                        entrySort.SortVchEntryRows(glVoucher);
                    }
                }
            } else {
                int type = Integer.parseInt(sortType);
                IVoucherEntrySort entrySort = EntrySortFactory.getEntrySort(type, taskContext);
                if (entrySort != null) {
                    for (IVoucher glVoucher : glVouchers) {
                        entrySort.SortVchEntryRows(glVoucher);
                    }
                }
            }
        }
    }

    /**
     * A blank string leaves the context as built; otherwise only accounts and cash flow items are
     * copied from the deserialized ContextData.
     */
    private static void restoreContext(String buildVchContext,IBuildVchContext bvc){
        if(StringUtils.isNotBlank(buildVchContext)) {
            ContextData data = SerializationUtils.fromJsonString(buildVchContext, ContextData.class);
            bvc.setAccounts(data.getAccounts());
            bvc.setCashflowItems(data.getCashflowItems());
        }
    }


    /**
     * 按凭证头分组键合并凭证
     */
    public static void merge(UnionGLVoucherHelper unionHelper, Map<GLVoucherGroupKey, GLVoucher> result, Map<Long, Long> gl2gl, Map<Long, Set<Long>> gl2glSet, Map<Long, Set<Long>> voucherIdAndSourcebillIds, Map<Long, Set<Long>> gle2gleSet, GLVoucher glVoucher) {
        // 匹配上已有凭证则合并到已有凭证，匹配不上则作为新凭证加入
        if (result.containsKey(glVoucher.getGroupKey())) {
            // Both entry maps are rebuilt with the union helper so their keys follow the
            // template's entry merge option.
            GLVoucher oldVoucher = result.get(glVoucher.getGroupKey());
            GLVoucher newVoucher = glVoucher;
            Map<GLVoucherEntryGroupKey, GLVoucherEntry> oldRows = BuildVoucherUtils.rebuildEntryGroupKey(oldVoucher, unionHelper);
            Map<GLVoucherEntryGroupKey, GLVoucherEntry> newRows = BuildVoucherUtils.rebuildEntryGroupKey(newVoucher, unionHelper);
            mergeOneVoucher(oldVoucher, oldRows, newVoucher, newRows, unionHelper, gle2gleSet);
            // Records the absorbed voucher against its survivor; updateDapData, setNewBvMap and
            // the rollback all depend on this mapping.
            gl2gl.put(newVoucher.getId(), oldVoucher.getId());
            gl2glSet.compute(oldVoucher.getId(), (k, v) -> {
                if (v == null) {
                    v = new HashSet<>();
                }
                v.add(newVoucher.getId());
                return v;
            });
            // The absorbed voucher's key gets the survivor's source bill id, which buildFailReport
            // uses to report errors against source bills.
            Set<Long> idsSet = voucherIdAndSourcebillIds.computeIfAbsent(newVoucher.getId(), v -> new HashSet<>(16));
            idsSet.add(oldVoucher.getSourceBillId());

        } else {
            // No survivor yet for this key, so this voucher becomes one and maps to itself in both
            // id maps.
            result.put(glVoucher.getGroupKey(), glVoucher);
            gl2gl.put(glVoucher.getId(), glVoucher.getId());
            gl2glSet.compute(glVoucher.getId(), (k, v) -> {
                if (v == null) {
                    v = new HashSet<>();
                }
                v.add(glVoucher.getId());
                return v;
            });
            Set<Long> idsSet = voucherIdAndSourcebillIds.computeIfAbsent(glVoucher.getId(), v -> new HashSet<>(16));
            idsSet.add(glVoucher.getSourceBillId());
        }
    }

    /**
     * Builds one (merged entry id, absorbed entry id) pair per absorbed entry, skipping self
     * pairs, and repoints business entries from absorbed entries to their merged entry in a single
     * batch on the AI route.
     */
    private static void updateBizEntry(Map<Long, Set<Long>> gle2gleSet) {
        List<Object[]> params = new ArrayList<>(16);
        for (Map.Entry<Long, Set<Long>> entry : gle2gleSet.entrySet()) {
            Long afterMergeId = entry.getKey();
            for (Long beforeMergeId : entry.getValue()) {
                if (afterMergeId.equals(beforeMergeId)) {
                    continue;
                }
                Object[] param = new Object[2];
                param[0] = afterMergeId;
                param[1] = beforeMergeId;
                params.add(param);
            }
        }
        DB.executeBatch(FAHCommonConstant.AI, "update t_ai_bizvoucherentry set fglvoucherentryid = ? where fglvoucherentryid = ?", params);
    }

    /**
     * Adds the voucher's current entry ids to the set shared with saveBigGLEntry, then calls the
     * budget service in chunks of 10000 ids with the voucher's period; an empty set makes no call.
     * For example, 25000 ids give calls of 10000, 10000 and 5000.
     */
    private static void generateBudgetAccunt(Long bookId, GLVoucher v, Map<Long, Set<Long>> insertedVoucherIds) {
        Set<Long> set = insertedVoucherIds.computeIfAbsent(v.getId(), k -> new HashSet<>());
        v.getEntryRows().forEach(vouchereEntry -> set.add(vouchereEntry.getEntryId()));
        if (!set.isEmpty()) {
            logger.info("开始调用预算会计服务,凭证id:{}", v.getId());
            long start = System.currentTimeMillis();
            List<List<Long>> pts = DapBuildVoucherCommonUtil.splitbatch(new ArrayList<>(set),
                    10000);
            for (List<Long> el : pts) {
                Long bookedPeriodId = v.getPeriodId();
                BudgetAccountingService.get().appendBudgetEntriesFromEntryIds(el, bookId, bookedPeriodId);
            }
            long end = System.currentTimeMillis();
            logger.info("结束调用预算会计服务,耗时:{}", end - start);

        }
    }


    /**
     * 合并对应的单个凭证
     */
    private static void mergeOneVoucher(GLVoucher oldVoucher, Map<GLVoucherEntryGroupKey, GLVoucherEntry> oldRows, GLVoucher newVoucher,
                                        Map<GLVoucherEntryGroupKey, GLVoucherEntry> newRows, UnionGLVoucherHelper unionHelper,
                                        Map<Long, Set<Long>> gle2gleSet) {
        // 先合并头
        unionHelper.MergeHead(oldVoucher, newVoucher);
        // Local-currency credit and debit totals, both current and saved, are added after
        // MergeHead, so the survivor carries the sum of both vouchers.
        oldVoucher.setCreditlocamount(oldVoucher.getCreditlocamount().add(newVoucher.getCreditlocamount()));
        oldVoucher.setDebitlocamount(oldVoucher.getDebitlocamount().add(newVoucher.getDebitlocamount()));
        oldVoucher.setCreditlocamount_saved(oldVoucher.getCreditlocamount_saved().add(newVoucher.getCreditlocamount_saved()));
        oldVoucher.setDebitlocamount_saved(oldVoucher.getDebitlocamount_saved().add(newVoucher.getDebitlocamount_saved()));
        // When on, absorbed entry ids are tracked so updateBizEntry can repoint business entries
        // to the surviving entry.
        boolean isClearEntry = FahOptimizeControlPanel.isBizVchEntryWriteGlVchEntryId();
        // 再合并体
        for (Map.Entry<GLVoucherEntryGroupKey, GLVoucherEntry> newItem : newRows.entrySet()) {
            // A matching key merges the new row into the survivor's row; otherwise the row is
            // added to both the key map and the survivor's entry list, so a later voucher can
            // merge into it.
            if (oldRows.containsKey(newItem.getKey())) {
                GLVoucherEntry oldEntryRow = oldRows.get(newItem.getKey());
                GLVoucherEntry newEntryRow = newItem.getValue();
                unionHelper.MergeVchEntryRow(oldVoucher, oldEntryRow, newEntryRow);
                if (isClearEntry) {
                    gle2gleSet.computeIfAbsent(oldEntryRow.getEntryId(), o -> new HashSet<>(16)).add(newEntryRow.getEntryId());
                    // If the absorbed entry had absorbed others, those move to the surviving entry
                    // and its own key is removed; with {e2:{e3}}, e1 absorbing e2 gives
                    // {e1:{e2,e3}}, so each absorbed id points to its final entry.
                    if (gle2gleSet.get(newEntryRow.getEntryId()) != null) {
                        gle2gleSet.get(oldEntryRow.getEntryId()).addAll(gle2gleSet.get(newEntryRow.getEntryId()));
                        gle2gleSet.remove(newEntryRow.getEntryId());
                    }
                }
            } else {
                oldRows.put(newItem.getKey(), newItem.getValue());
                oldVoucher.getEntryRows().add(newItem.getValue());
            }
        }
    }

    /**
     * Reads tracker rows for a batch of voucher ids, joined into the SQL text, and maps them by
     * bill type and source bill id to a Voucher carrying the survivor id, reoper and number; a
     * later row with the same bill type and bill id replaces the earlier one.
     */
    private static void setNewBvMap(Map<Long, Long> gl2gl, Map<Long, String> glVoucherNoMap, DBRoute glRoute,
                                    Map<String, Map<Long, Voucher>> newBvMap, List<Long> kl) {
        DB.query(glRoute,
                "select fsourcebillid,fvoucherid,freoper,fbilltype from t_ai_daptracker where fvoucherid in("
                        + StringUtils.join(kl.toArray(), ",") + ")",
                e -> {
                    while (e.next()) {
                        long billid = e.getLong("fsourcebillid");
                        long voucherid = e.getLong("fvoucherid");
                        String reoper = e.getString("freoper");
                        String billtype = e.getString("fbilltype");
                        // updateDap has already rewritten fvoucherid to survivor ids, and gl2gl
                        // maps each survivor to itself, so this lookup returns the same id.
                        long realVoucherID = gl2gl.get(voucherid);
                        Voucher vch = new Voucher();
                        vch.setId(realVoucherID);
                        vch.setReoper(reoper);
                        vch.setVoucherNo(glVoucherNoMap.get(realVoucherID));
                        newBvMap.computeIfAbsent(billtype, v -> new HashMap<>(16)).put(billid, vch);
                    }
                    return null;
                });
    }

    /**
     * Matches positive decimal integers without leading zeros: "12" matches, while "012", "0" and
     * "-1" do not and go to the JSON branch of sortEntry.
     */
    private static boolean isInteger(String str) {
        Pattern pattern = Pattern.compile("^[1-9]\\d*$");
        return pattern.matcher(str).matches();
    }

    private static void wrap(DBRoute db, String sql, List<Object[]> params) {
        DB.executeBatch(db, sql, params);
    }

    // 更新对应的数据跟踪表和业务凭证表和日志表
    private static void updateDap(DBRoute glRoute, List<Object[]> params, Map<Long, String> glVoucherNoMap) {
        // Each param is [survivor id, pre-merge id], and the same list rewrites trackers, business
        // vouchers and entry owners.
        DB.executeBatch(glRoute, "update t_ai_daptracker set fvoucherid=? where fvoucherid=?", params);
        DB.executeBatch(glRoute, "update t_ai_bizvoucher set fglvoucherid=? where fglvoucherid=?", params);
        DB.executeBatch(glRoute, "update t_gl_voucherentry set fid=? where fid=?", params);
        List<Object[]> reportParams = new ArrayList<>(params.size());
        List<Long> glvoucherids = new ArrayList<>(params.size());
        for (Object[] param : params) {
            // Report params are [survivor id, survivor number, pre-merge id], so the report rows
            // get the survivor's number along with its id.
            Object[] rpParam = new Object[]{param[0], glVoucherNoMap.get(param[0]), param[1]};
            reportParams.add(rpParam);
            glvoucherids.add((Long) param[1]);
        }
        DB.executeBatch(glRoute, "update t_ai_buildreport set fglvoucherid=?,fglvoucherno=? where fglvoucherid=?", reportParams);
        // New-style reports are looked up by the pre-merge ids and updated in memory by matching
        // param[2] before a single LogORM update.
        List<DynamicObject> list = BuildVchReportUtils.queryNewVchbuildReportByGlvoucherIds(glvoucherids);
        for (DynamicObject object : list) {
            reportParams.stream().filter(param -> param[2].equals(object.get("glvoucher")))
                    .forEach(param -> {
                        object.set("glvoucher",param[0]);
                        object.set("glvoucherno",param[1]);
                    });
        }
        if (!list.isEmpty()) {
            LogORM logORM = LogORM.create();
            logORM.update(list);
        }
    }

    /**
     * Error infos with a non-blank pk are the failed voucher ids. When there are none, a single
     * bill-level report with source id 0 and the first message is saved. Otherwise source bill ids
     * from t_ai_bizvoucher are added to the merge map, and each error yields one report per source
     * bill.
     */
    static void buildFailReport(List<IOperateInfo> errorlist, String billType,String buildType, Map<Long,Set<Long>> voucherIdAndSourceBillIds) {
        logger.info("--DAP--start  buildFailReport");
        List<Object> failIds=errorlist.stream().map(v->v.getPkValue()).filter(v->StringUtils.isNotBlank(v)).collect(Collectors.toList());
        logger.info("--DAP--FailReport failIds:"+failIds+";voucherIdAndSourceBillIds"+voucherIdAndSourceBillIds);
        IBuildVchReporter reporter = new BuildVchReporter();
        SourceBillInfo billInfo = new SourceBillInfo();
        billInfo.setEntityNumber(billType);
        // 错误信息中没有失败的凭证id
        if(failIds.isEmpty()) {
            // 只生成一条报告日志
            reporter.AddErrorReport(null, billInfo,0L, null, null,
                    VoucherCheckItem.Bill, VoucherErrLevel.Error, errorlist.get(0).getMessage(), buildType, "");
            reporter.SaveReoprt("gl");
            return;
        }
        // 补充失败凭证对应的来源单据id
        SqlBuilder sbd = new SqlBuilder();
        sbd.append("select fsourcebillid as sid,fglvoucherid as gid from t_ai_bizvoucher where ");
        // Rows found here add source bill ids to those recorded during merging; a voucher can then
        // report against several source bills.
        sbd.appendIn("fglvoucherid", failIds);
        try (DataSet queryDataSet = FahDB.queryDataSet("kd.fi.ai.mservice.service.MergeGLVoucherImpl", DBRoute.of("fi"), sbd)) {
            for (Row row : queryDataSet) {
                Set<Long> sidCol=voucherIdAndSourceBillIds.computeIfAbsent(row.getLong("gid"), v->new HashSet<>(16));
                sidCol.add(row.getLong("sid"));
            }
        }
        logger.info("--DAP--FailReport  voucherIdAndSourcebillIds:"+voucherIdAndSourceBillIds);
        // 根据voucherIds生成
        for(IOperateInfo error:errorlist) {
            String msg=error.getMessage();
            Object vchPk=error.getPkValue();
            // An error without a voucher pk gets one report with source id 0 and is not matched to
            // source bills.
            if(StringUtils.isBlank(vchPk)) {
                reporter.AddErrorReport(null, billInfo,0L, null, null,
                        VoucherCheckItem.Bill, VoucherErrLevel.Error, msg, buildType, "");
                continue;
            }
            Long pkId=Long.parseLong(String.valueOf(vchPk));
            Set<Long> ids=voucherIdAndSourceBillIds.get(pkId);
            for(Long id:ids) {
                reporter.AddErrorReport(null, billInfo,id, null, null,
                        VoucherCheckItem.Bill, VoucherErrLevel.Error, msg, buildType, "");
            }
        }

        reporter.SaveReoprt("gl");
    }

    /**
     * Finds the old build reports and new report heads of the no-entry vouchers and pairs them by
     * position up to the smaller count. Both get build state 1, and each pair gets an error entry
     * with the same localized message and an entry id from the sequence. Writes go in batches of
     * 1000: 2500 old and 2400 new reports give 2400 pairs in batches of 1000, 1000 and 400.
     */
    public static void buildNoEntryVchReport(Set<Object> noEntryVchIds) {
        DBRoute glRoute = DBRoute.of("gl");
        QFilter[] vchFilter = new QFilter("glvoucher", "in", noEntryVchIds).toArray();
        List<Object> oldRreportIds = QueryServiceHelper.queryPrimaryKeys("ai_buildreport", vchFilter, null, -1);
        LogORM logORM = LogORM.create();
        List<DynamicObject> newReports = logORM.query("ai_newbuildreporthead", "id,buildstate", vchFilter, 10000000, 0);

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select min(fcreatetime) as mindate from t_ai_buildreport where ");
        sqlBuilder.appendIn("fid", oldRreportIds);
        // The earliest creation time of the old reports bounds the sharding hint for the report
        // table; when none is found the updates run without a hint.
        Date minDate = DB.query(glRoute, sqlBuilder, r -> {
            Date mindate = null;
            if (r.next()) {
                mindate = r.getDate("mindate");
            }
            return mindate;
        });
        int reportSize = Math.min(oldRreportIds.size(), newReports.size());
        // One sequence id per pair is reserved up front, and the same id is used for the old entry
        // row and the new entry record.
        Long[] newReportEntryIds = getIds(glRoute, reportSize);
        logger.info("--DAP--buildNoEntryVchReport reportSize:{}, newReportSize:{}, oldReportSize:{}, oldReportIds:{}", reportSize, newReports.size(), oldRreportIds.size(), oldRreportIds);
        MainEntityType type = EntityMetadataCache.getDataEntityType("ai_newbuildreportentry");
        String errMsg = ResManager.loadKDString("没有生成凭证分录，请检查凭证模板分录配置。",
                "MergeGLVoucherServiceUtil_1", "fi-ai-mservice", new Object[0]);
        String insertEntrySql = "insert into t_ai_buildreportentry (fentryid,fid,fseq,fmessage,fcheckitem,ferrlevel) values (?,?,?,?,?,?);";
        String updateHeadSql = "update t_ai_buildreport set fbuildstate='1' where ";
        // 分批更新
        int count = 0;
        int batchSize = 1000;
        List<Object> batchReportIds = new ArrayList<>(1024);
        List<DynamicObject> batchNewReports = new ArrayList<>(1024);
        List<Object[]> batchReportEntry = new ArrayList<>(1024);
        List<DynamicObject> batchNewReportEntry = new ArrayList<>(1024);
        for (int i = 0; i < reportSize; i++) {
            count++;
            Object rpId = oldRreportIds.get(i);
            batchReportIds.add(rpId);
            DynamicObject newReport = newReports.get(i);
            newReport.set("buildstate", "1");
            batchNewReports.add(newReport);
            Long newReportEntryId = newReportEntryIds[i];
            Object[] entryParam = new Object[]{newReportEntryId, rpId, 0, errMsg, VoucherCheckItem.Bill.getValue(), VoucherErrLevel.Error.getValue()};
            batchReportEntry.add(entryParam);
            DynamicObject entryLog = newEntryObj(type);
            entryLog.set("id", newReportEntryId);
            entryLog.set("buildreportheadid", newReport.get("id"));
            entryLog.set("checkitem", VoucherCheckItem.Bill.getValue());
            entryLog.set("errlevel", VoucherErrLevel.Error.getValue());
            entryLog.set("message", errMsg);
            batchNewReportEntry.add(entryLog);
            // 分批写库
            if (count % batchSize == 0 || count == reportSize) {
                // 数据操作
                SqlBuilder updateReportSql = new SqlBuilder();
                updateReportSql.append(updateHeadSql);
                updateReportSql.appendIn("fid", batchReportIds);
                if (minDate != null) {
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ai_buildreport",
                            new HintCondition("fcreatetime", FilterType.ge, minDate)).prepareShardingIndex()) {
                        // Each batch's header update and entry insert run in a separate
                        // transaction opened with requiresNew.
                        try (TXHandle txHandle = TX.requiresNew();) {
                            DB.execute(glRoute, updateReportSql);
                            DB.executeBatch(glRoute, insertEntrySql, batchReportEntry);
                        }
                    }
                }else {
                    try (TXHandle txHandle = TX.requiresNew()) {
                        DB.execute(glRoute, updateReportSql);
                        DB.executeBatch(glRoute, insertEntrySql, batchReportEntry);
                    }
                }
                // The new-style report updates and inserts for the batch run in another
                // requiresNew transaction, after the old-table writes.
                try (TXHandle txHandle = TX.requiresNew()) {
                    logORM.update(batchNewReports);
                    logORM.insert(batchNewReportEntry);
                }
                batchReportIds.clear();
                batchNewReports.clear();
                batchReportEntry.clear();
                batchNewReportEntry.clear();
            }
        }
    }

    @NotNull
    public static DynamicObject newEntryObj(MainEntityType type) {
        return new DynamicObject(type);
    }

    /**
     * Returns reportSize sequence values for the report entry table from the gl route.
     */
    public static Long[] getIds(DBRoute glRoute, int reportSize) {
        // 获取明细ids
        SequenceReader sReader = new SequenceReader(glRoute);
        return (Long[]) sReader.getSequences(new Long[1], "T_AI_BuildReportEntry", reportSize);
    }

    /**
     * Deletes the vouchers through the delete operation in batches of the configured size, 500 by
     * default. In a batch that is not fully successful, the ids missing from the success list go
     * to handleFailedDeleteVchOpt with the operation result.
     */
    private static void deleteVoucher(Set<Object> ids) {
        OperateOption operateOption = BuildVoucherUtils.createDeleteVoucherOpt();
        operateOption.setVariableValue("isFirstOperation", "true");
        int batch = 500;
        String querybatch = ConfigurationUtil.getString("dap.daptracker.querybatch");
        if (StringUtils.isNotEmptyEx(querybatch)) {
            batch = Integer.parseInt(querybatch);
        }
        logger.info(String.format("MergeGLVoucherServiceUtil待删除的凭证总共有---%s---条", ids.size()));
        List<List<Object>> nsVoucherLists = DapBuildVoucherCommonUtil.splitbatch(new ArrayList<>(ids), batch);
        for (List<Object> nsVoucherList : nsVoucherLists) {
            Set<Object> idBatch = new HashSet<>(nsVoucherList);
            OperationResult operationResult = BuildVoucherUtils.invokeDeleteVoucherOpt("gl_voucher", idBatch, operateOption);
            int size = operationResult.getSuccessPkIds().size();
            logger.info(String.format("通过删除操作删除的记录有---%s---条", size));
            if (!operationResult.isSuccess()) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds != null && !successPkIds.isEmpty()) {
                    for (Object successPkId : successPkIds) {
                        idBatch.remove(successPkId);
                    }
                }
                if (!idBatch.isEmpty()) {
                    BuildVoucherUtils.handleFailedDeleteVchOpt(operationResult, "gl_voucher", idBatch);
                }
            }
        }
    }


}
