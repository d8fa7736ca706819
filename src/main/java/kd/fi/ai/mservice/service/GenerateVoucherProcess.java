/*
 * Generates vouchers for a batch of bills of one bill type. generateVoucher picks the enabled
 * templates, and for each template and applicable book turns the template filter into a group of
 * bill ids, each group becoming a SingleTaskContext paired with a SingleTaskResult. Bills that no
 * book takes are reported with a reason. Tasks then run book by book through runTask; successful
 * results gather in one BookTasksResult per book, saved once. Locks noted in the shared
 * GenVoucherMemoryMergeTask are released and the report saved even when a step throws.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.SingleTaskInfo;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.enums.ZeroAmountSysParamEnum;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.SelectedAcctBook;
import kd.fi.ai.mservice.builder.SelectedSourceBill;
import kd.fi.ai.mservice.builder.buildresult.BookTasksResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTemplateResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.SetValueHelper;
import kd.fi.ai.mservice.builder.compiler.SourceBillCompiler;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.context.SingleTemplateContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.helper.AcctBookHelper;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.builder.helper.TplHelper;
import kd.fi.ai.mservice.builder.plugin.VchPlugProxy;
import kd.fi.ai.mservice.builder.singletaskaction.AddExpandFieldAction;
import kd.fi.ai.mservice.builder.singletaskaction.BuildBizVoucherAction;
import kd.fi.ai.mservice.builder.singletaskaction.LoadBizVoucherRowsAction;
import kd.fi.ai.mservice.builder.singletaskaction.SaveBookTasksResult;
import kd.fi.ai.mservice.builder.singletplaction.BuildFilterAction;
import kd.fi.ai.mservice.builder.singletplaction.LoadBizVoucherByBookAction;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.v2.fah.utils.ParamUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 一批单据生成凭证：选模板和账簿，按模板、账簿过滤单据，分成任务；
 * 每个任务编译模板、取源单数据、逐单生成业务凭证并合并为总账凭证，按账簿汇总后保存
 */
public class GenerateVoucherProcess {
    private static final Log log = LogFactory.getLog(GenerateVoucherProcess.class);

    private final String billTypeKey;
    private final Set<Long> billIds;
    /**
     * Parsed from the constructor's JSON; the keys read here are isBizGenerateVoucher, preBuild
     * and reOper.
     */
    private final Map<String, Object> params;
    private final BuildVchScheme schema;
    private final String opr;
    private final String buildType;
    private final GenVoucherMemoryMergeTask gvMemory;
    /**
     * Zero when the caller passed null, which loadTemplates treats as accepting templates of any
     * event class.
     */
    private final Long eventClass;
    private String onTimeOperateKey;
    /**
     * Default when setBuildVoucherType is never called; set on each book selectBooks queries and
     * on every bill error report.
     */
    private BuildVoucherType buildVoucherType = BuildVoucherType.BizAndGLVoucher;

    public GenerateVoucherProcess(String billTypeKey, Set<Long> billIds, boolean onTime, String paramJson, boolean iep,
                                  BuildVchScheme schema, String opr, String buildType, GenVoucherMemoryMergeTask gvMemory, Long eventClass) {
        this.billTypeKey = billTypeKey;
        this.billIds = billIds;
        // A null or empty JSON string gives an empty map, so later params.get calls never meet a
        // null map.
        this.params = StringUtils.isEmpty(paramJson) ? new HashMap<>(0) : parse(paramJson);
        this.schema = schema;
        this.opr = opr;
        this.buildType = buildType;
        this.gvMemory = gvMemory;
        this.eventClass = eventClass == null ? 0L : eventClass;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String paramJson) {
        return (Map<String, Object>) SerializationUtils.fromJsonString(paramJson, Map.class);
    }

    public void setOnTimeOperateKey(String onTimeOperateKey) {
        this.onTimeOperateKey = onTimeOperateKey;
    }

    /**
     * Call before generateVoucher, since selectBooks and reportBills read this field.
     */
    public void setBuildVoucherType(String buildVoucherType) {
        this.buildVoucherType = BuildVoucherType.getEnum(buildVoucherType);
    }

    /**
     * 生成凭证；单据的问题写入生成报告，返回需要告知调用方的信息（没有时为 null）
     */
    public String generateVoucher() {
        // One context holds the books, reporter and progresser that every task of this run shares.
        BuildVchContext context = new BuildVchContext();
        BuildVchScheme scheme = schema == null ? new BuildVchScheme() : schema;
        if (StringUtils.isNotEmpty(onTimeOperateKey)) {
            scheme.setOnTimeOperateKey(onTimeOperateKey);
        }
        context.setScheme(scheme);
        // Exact matching is on only when the scheme maps sources to templates, the same map
        // loadTemplates filters by.
        context.setExactMatchedVchTemplate(!scheme.getSourceAndTmp().isEmpty());
        // Only a Boolean true counts; a string "true" leaves bizGenerate false.
        boolean bizGenerate = Boolean.TRUE.equals(params.get("isBizGenerateVoucher"));

        // Reuses the scheme's entry for this bill type if present, then overwrites its entity
        // number, event class and bill ids so the loaded SourceBillInfo matches this call.
        SelectedSourceBill selectedBill = scheme.getSourceBills().stream().filter(b -> billTypeKey.equals(b.getEntityNumber()))
                .findFirst().orElseGet(SelectedSourceBill::new);
        selectedBill.setEntityNumber(billTypeKey);
        selectedBill.setEventClassID(eventClass);
        selectedBill.setBillIds(new LinkedHashSet<>(billIds));
        SourceBillInfo sourceBill = new SourceBillHelper().LoadSourceBillInfor(selectedBill);
        VchPlugProxy plugProxy = new VchPlugProxy(sourceBill);
        // A non-blank merge code is handed to the shared merge task, which decides after the task
        // loop whether it is parked for merging.
        if (StringUtils.isNotBlank(sourceBill.getMergeCode())) {
            gvMemory.setMergeCode(sourceBill.getMergeCode());
        }
        MainEntityType srcEntityType = SourceBillHelper.getMainEntityType(billTypeKey);

        List<VCHTemplate> templates = loadTemplates();
        // With no template every bill gets the same error, the report is saved at once and the
        // message is returned, the only non-null result.
        if (templates.isEmpty()) {
            String msg = ResManager.loadKDString("单据没有可用的凭证模板。", "GenerateVoucherProcess_0", "fi-ai-mservice");
            reportBills(context, sourceBill, billIds, msg);
            context.getReporter().SaveReoprt("gl");
            return msg;
        }

        // 模板 × 账簿：过滤单据，账簿下先选中单据的模板生成该单据的凭证
        AcctBookHelper bookHelper = new AcctBookHelper();
        // One BookTasksResult per book id, kept in first-seen order, which is also the order books
        // run in later.
        Map<Long, BookTasksResult> bookResults = new LinkedHashMap<>();
        List<SingleTaskContext> tasks = new ArrayList<>();
        Map<SingleTaskContext, SingleTaskResult> taskResults = new HashMap<>();
        // Per book, the bills already given to a task; bills a later template's filter selects are
        // dropped when already here.
        Map<Long, Set<Object>> assignedByBook = new HashMap<>();
        // Bill id to the alias of a filter it failed; a later failing template overwrites the
        // alias, so the report names the last one tried.
        Map<Object, String> notMatched = new LinkedHashMap<>();
        for (VCHTemplate template : templates) {
            for (SelectedAcctBook selectedBook : selectBooks(template)) {
                Set<Object> assigned = assignedByBook.computeIfAbsent(selectedBook.getBookId(), k -> new HashSet<>());
                // Book info is loaded once per book id and cached in the context, where it also
                // gains this bill type's source info.
                AcctBookInfo book = context.getBooks().computeIfAbsent(selectedBook.getBookId(), k -> loadBook(bookHelper, selectedBook, context));
                book.getSourceBills().put(billTypeKey, sourceBill);
                SingleTemplateContext tplContext = new SingleTemplateContext(book, sourceBill, template, plugProxy);
                SingleTemplateResult tplResult = new SingleTemplateResult();
                // Fills tplResult with the template's filters and their alias, used by the key
                // query and the not-matched report.
                new BuildFilterAction().Do(context, tplContext, tplResult);
                List<Object> selected = new ArrayList<>();
                for (Object id : QueryServiceHelper.queryPrimaryKeys(billTypeKey, tplResult.getQFilters().toArray(new QFilter[0]), null, -1)) {
                    if (!assigned.contains(id)) {
                        selected.add(id);
                    }
                }
                // 只记账簿组织的单据：其他组织的单据不会由该账簿生成
                List<Object> bookBills = StringUtils.isBlank(template.getAcctOrgSet()) ? new ArrayList<>(billIds)
                        : QueryServiceHelper.queryPrimaryKeys(billTypeKey, new QFilter[]{new QFilter("id", "in", billIds),
                        new QFilter(template.getAcctOrgSet(), "=", book.getBizOrgId())}, null, -1);
                // E.g. bills 1, 2, 3 in the book's organisation with only 1 selected: 2 and 3 are
                // noted with this filter's alias unless already assigned.
                for (Object id : bookBills) {
                    if (!selected.contains(id) && !assigned.contains(id)) {
                        notMatched.put(id, tplResult.getqFiltersAlias());
                    }
                }
                List<Object> taskBillIds = selected;
                List<Long> histIds = new ArrayList<>();
                // In biz generation mode the task bills and historical biz voucher ids come from
                // LoadBizVoucherByBookAction instead of the filter result.
                if (bizGenerate) {
                    new LoadBizVoucherByBookAction().Do(context, tplContext, tplResult);
                    taskBillIds = new ArrayList<>(tplResult.getSrcBillIds());
                    histIds = tplResult.getHistBizVoucherIds();
                }
                // No bills means no task and nothing marked as assigned, so the bills stay open
                // for the next template.
                if (taskBillIds.isEmpty()) {
                    continue;
                }
                assigned.addAll(taskBillIds);
                SingleTaskContext task = createTaskContext(context, template, book, sourceBill, srcEntityType, plugProxy, taskBillIds, histIds);
                SingleTaskResult result = new SingleTaskResult();
                // Only the filter path marks bills as needing a build up front.
                if (!bizGenerate) {
                    result.getSrcBillIdsNeedBuild().addAll(taskBillIds);
                }
                // Shared per book, so every successful task on a book adds to the one object that
                // is saved.
                result.setBookResult(bookResults.computeIfAbsent(book.getBookId(), k -> new BookTasksResult()));
                tasks.add(task);
                taskResults.put(task, result);
                context.getProgresser().getTaskInfos().add(new SingleTaskInfo(task.getTaskId(), book.getBookId(), billTypeKey, taskBillIds));
            }
        }
        // 没有在任何账簿下生成的单据：报告未满足的取数条件，或没有适用的账簿
        Map<String, List<Long>> unbuilt = new LinkedHashMap<>();
        // A bill counts as built if any book took it; otherwise it is reported once, not once per
        // book.
        for (Long id : billIds) {
            if (assignedByBook.values().stream().anyMatch(ids -> ids.contains(id))) {
                continue;
            }
            // The filter message wins when some template filter rejected the bill; with no entry
            // the bill's organisation had no applicable book. E.g. bill 2 rejected by a filter and
            // bill 3 never seen give two messages.
            String message = notMatched.containsKey(id) ? String.format(ResManager.loadKDString("单据不满足凭证模板的取数条件：%s。",
                    "GenerateVoucherProcess_1", "fi-ai-mservice"), notMatched.get(id))
                    : ResManager.loadKDString("单据的核算组织没有凭证模板适用的账簿。", "GenerateVoucherProcess_2", "fi-ai-mservice");
            // Grouping by message lets reportBills load bill numbers with one query per message.
            unbuilt.computeIfAbsent(message, k -> new ArrayList<>()).add(id);
        }
        unbuilt.forEach((message, ids) -> reportBills(context, sourceBill, ids, message));

        try {
            for (Long bookId : bookResults.keySet()) {
                SingleTaskContext saveContext = null;
                for (SingleTaskContext task : tasks) {
                    // The && keeps runTask from running tasks of other books; saveContext ends as
                    // the last task that did not stop.
                    if (task.getBookInfo().getBookId() == bookId && runTask(task, taskResults.get(task))) {
                        saveContext = task;
                    }
                }
                // A book whose tasks all stopped saves nothing; otherwise the save runs once with
                // the last good task and its result, which holds the shared book result.
                if (saveContext != null) {
                    new SaveBookTasksResult(saveContext, taskResults.get(saveContext)).Do();
                }
            }
            // With a merge code set, the merge task is handed to MergeGLVoucherImpl.park under
            // that code and this bill type.
            if (gvMemory.getMergeCode() != null) {
                MergeGLVoucherImpl.park(gvMemory.getMergeCode(), billTypeKey, gvMemory);
            }
        } finally {
            // Runs even when a task throws: each bill id set recorded as used in the merge task is
            // released per key, then the report is saved.
            for (Map.Entry<String, Map<Long, Set<Long>>> e : gvMemory.getUsedRelaBills().entrySet()) {
                e.getValue().values().forEach(ids -> MutexRequireUtil.batchRelease(e.getKey(), ids));
            }
            context.getReporter().SaveReoprt("gl");
        }
        // Null tells the caller there is nothing to show; bill problems are in the saved report.
        return null;
    }

    /** 账簿信息，另带科目表名称（报告用） */
    private static AcctBookInfo loadBook(AcctBookHelper bookHelper, SelectedAcctBook selectedBook, BuildVchContext context) {
        // The account table name is null when no bd_accounttable row has the book's table id.
        AcctBookInfo book = bookHelper.LoadBookInfor(selectedBook, context);
        DynamicObject table = QueryServiceHelper.queryOne("bd_accounttable", "name", new QFilter("id", "=", book.getAccountTableId()).toArray());
        book.setAccountTableName(table == null ? null : table.getString("name"));
        return book;
    }

    private List<VCHTemplate> loadTemplates() {
        // Without a scheme the map is empty, which lets every template pass the scheme check.
        Map<Object, Object> sourceAndTmp = schema == null ? new HashMap<>(0) : schema.getSourceAndTmp();
        List<VCHTemplate> templates = new ArrayList<>();
        for (VCHTemplate template : TplHelper.loadEnableVchTemplates(billTypeKey)) {
            boolean eventMatch = eventClass == 0L || template.getEventClassId() == eventClass;
            // Template ids are compared as strings, so a scheme value 123 matches a template id
            // "123".
            boolean schemeMatch = sourceAndTmp.isEmpty() || sourceAndTmp.values().stream().anyMatch(v -> template.getId().equals(String.valueOf(v)));
            if (eventMatch && schemeMatch) {
                templates.add(template);
            }
        }
        return templates;
    }

    /**
     * 模板适用的账簿：方案指定的账簿，否则为单据核算组织（模板的组织字段）下模板适用账簿类型的启用账簿，选定期间为账簿当前期间
     */
    private List<SelectedAcctBook> selectBooks(VCHTemplate template) {
        List<SelectedAcctBook> books = new ArrayList<>();
        // Scheme books override the query and are returned unchanged for every template, without
        // the buildVoucherType set below.
        if (schema != null && !schema.getBooks().isEmpty()) {
            return schema.getBooks();
        }
        QFilter filter = new QFilter("enable", "=", true);
        // With an organisation field on the template, only books of the organisations the bills
        // carry in that field are kept.
        if (StringUtils.isNotBlank(template.getAcctOrgSet())) {
            Set<Long> orgIds = new HashSet<>();
            for (DynamicObject bill : BusinessDataServiceHelper.load(billTypeKey, "id," + template.getAcctOrgSet(),
                    new QFilter("id", "in", billIds).toArray())) {
                orgIds.add(bill.getLong(template.getAcctOrgSet()));
            }
            filter = filter.and(new QFilter("org", "in", orgIds));
        }
        if (!template.getBookTypeIds().isEmpty()) {
            filter = filter.and(new QFilter("bookstype", "in", template.getBookTypeIds()));
        }
        // Books come back sorted by id, each preset to its current period.
        for (DynamicObject row : QueryServiceHelper.query("gl_accountbook", "id,org,curperiod", filter.toArray(), "id")) {
            SelectedAcctBook book = new SelectedAcctBook();
            book.setBookId(row.getLong("id"));
            book.setBizOrgId(row.getLong("org"));
            book.setPeriodId(row.getLong("curperiod"));
            book.setBuildVoucherType(buildVoucherType);
            books.add(book);
        }
        return books;
    }

    private SingleTaskContext createTaskContext(BuildVchContext context, VCHTemplate template, AcctBookInfo book, SourceBillInfo sourceBill,
                                                MainEntityType srcEntityType, VchPlugProxy plugProxy, List<Object> taskBillIds, List<Long> histIds) {
        SingleTaskContext task = new SingleTaskContext();
        // A random UUID, reused below as the curr_succIds cache key.
        task.setTaskId(UUID.randomUUID().toString());
        task.setTemplate(template);
        task.setBookInfo(book);
        task.setSourceBill(sourceBill);
        task.setSrcEntityType(srcEntityType);
        task.setSrcBillIds(taskBillIds);
        task.setHistBizVchIds(histIds);
        task.setBuildVchContext(context);
        task.setGenVoucherMemoryMergeTask(gvMemory);
        task.setPlugProxy(plugProxy);
        // preBuild is on whenever the key exists, whatever its value.
        task.setPreBuild(params.containsKey("preBuild"));
        task.setEnableBizVoucherByOrg(DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam(book.getAcctOrgId()));
        task.setBuildType(buildType);
        task.setOpr(opr);
        task.setReOper(params.get("reOper") == null ? null : params.get("reOper").toString());
        task.setDapConfig(sourceBill.getConfig());
        // A new cache per task, so the zero-amount parameter of the book's accounting organisation
        // is looked up afresh for every task.
        Map<Long, ZeroAmountSysParamEnum> zeroAmountCache = new HashMap<>(1);
        task.setZeroAmountGenEntryParam(ParamUtils.getZeroAmountSysParam(zeroAmountCache, book.getAcctOrgId()));
        task.setcurr_succIds_cacheKey(task.getTaskId());
        return task;
    }

    /**
     * 一个任务：扩展字段、编译模板、取源单数据、装载历史业务凭证、生成业务凭证和总账凭证，结果汇总到账簿；
     * 任务中止时返回 false
     */
    private boolean runTask(SingleTaskContext task, SingleTaskResult result) {
        // Expand fields are added before the compilers are built; the compilers are stored on the
        // result for the actions that follow.
        new AddExpandFieldAction(task, result).Do();
        TplCompiler tplCompiler = new TplCompiler(task);
        SetValueHelper setValueHelper = new SetValueHelper(task, result, tplCompiler);
        SourceBillCompiler sourceBillCompiler = new SourceBillCompiler(task);
        result.setTplCompiler(tplCompiler);
        result.setSetValueHelper(setValueHelper);
        result.setSourceBillCompiler(sourceBillCompiler);

        // Variables from all three compilers are gathered so one load per entity serves them all.
        List<IVariableMode> vars = new ArrayList<>(tplCompiler.getVars());
        vars.addAll(setValueHelper.getVars());
        vars.addAll(sourceBillCompiler.getVars());
        // The main entity comes first; entries with compile errors are left out, and a key equal
        // to an earlier one replaces its entity.
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(task.getSrcEntityType().getName(), task.getSrcEntityType());
        for (TplEntryCompiler entry : tplCompiler.getTplEntryCompilers().values()) {
            if (!entry.isCompileError()) {
                entities.put(entry.getSourceEntityKey(entry, task.getTemplate()), entry.getSelectedSourceEntity());
            }
        }
        for (Map.Entry<String, EntityType> e : entities.entrySet()) {
            SelectedSourceEntity selected = new SelectedSourceEntity(e.getValue());
            selected.load(task.getSrcEntityType(), vars, task.getSrcBillIds());
            result.getSelectedEntities().put(e.getKey(), selected);
        }

        // Historical rows are loaded only when ids exist, which happens only in biz generation
        // mode.
        if (!task.getHistBizVchIds().isEmpty()) {
            new LoadBizVoucherRowsAction(task, result).Do();
        }
        new BuildBizVoucherAction(task, result).Do();
        // A stopped task is logged, kept out of the book result and returns false so it is not
        // chosen for saving.
        if (result.isSkipNextAction()) {
            log.info("--DAP--task " + task.getTaskId() + " stopped, see the build report");
            return false;
        }
        result.getBookResult().addTaskResult(result);
        return true;
    }

    private void reportBills(BuildVchContext context, SourceBillInfo sourceBill, Collection<?> ids, String message) {
        // Bill numbers come from the bill type's number field in one load; ids with no loaded bill
        // report a null number.
        String billNoField = DapBuildVoucherCommonUtil.getBillNoFormBill(billTypeKey);
        Map<Object, String> billNos = new HashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(billTypeKey, "id," + billNoField, new QFilter("id", "in", ids).toArray())) {
            billNos.put(bill.getPkValue(), bill.getString(billNoField));
        }
        for (Object id : ids) {
            // One Error-level Bill report per id, tagged with the build type and the numeric build
            // voucher type.
            context.getReporter().AddErrorReport(null, sourceBill, id, billNos.get(id), null, VoucherCheckItem.Bill, VoucherErrLevel.Error,
                    message, buildType, String.valueOf(buildVoucherType.getValue()));
        }
    }
}
