/*
 * Folds one bill's business voucher into general-ledger vouchers kept in maps obtained from the
 * task result, so bills handled by this action share a GL voucher when their head keys match. When
 * the book merges entry rows, they can also share GL entry rows. Do stores the bill context and
 * result, then DoAction chooses the new or historical business voucher. MergeBizVoucher rejects
 * errored or already-posted vouchers, finds or creates the GL voucher by head key, and maps every
 * business row onto a GL row. Entry IDs and business-to-GL links are written back into the task
 * result's maps.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.LRUCacheMap;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.cache.VchEntryPKGenerator;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntryGroupKey;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;

public class MergeToGLVoucher extends AbstractSingleBillAction {
    /**
     * Holds the GL voucher and entry-row maps obtained from the task result, so every bill passed
     * to Do on this instance merges into the same collections. The template's entry merge option
     * configures the helper that builds entry keys and merges heads and rows.
     */
    public MergeToGLVoucher(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
        glVouchers = taskResult.getNewGLVouchers();
        glVchEntryRows = taskResult.getNewGLVchEntryRows();
        this.taskResult = taskResult;
        VchTplEntryMergeOption entryMergeOption = taskContext.getTemplate().getEntryMergeOption();
        unionHelper = new UnionGLVoucherHelper(taskContext.getBookInfo(), entryMergeOption);
    }

    @Override
    public void Do(ISingleBillContext billContext, SingleBillResult billResult) {
        // Both fields must be set before DoAction runs, because it and the methods it calls read
        // billResult. When the skip flag is set, the GL maps stay untouched for this bill.
        this.billContext = billContext;
        this.billResult = billResult;

        if (!this.billResult.isSkipBuildGLVch()) {
            DoAction();
        }
    }

    private UnionGLVoucherHelper unionHelper;
    /**
     * Head group key to GL voucher; a key seen again reuses its voucher instead of creating a new
     * one.
     */
    private Map<GLVoucherGroupKey, GLVoucher> glVouchers;
    /**
     * For each GL voucher, maps an entry group key to the GL row that later business rows with the
     * same key merge into. It is only consulted when the book merges entry rows.
     */
    private Map<GLVoucher, Map<GLVoucherEntryGroupKey, GLVoucherEntry>> glVchEntryRows;

    /**
     * Static and shared by all instances: maps a language to its localized messages, bounded to 16
     * languages, so each language loads its text once.
     */
    protected final static Map<String, Map<String, String>> KD_MULTI_LANG_CACHE = new LRUCacheMap<>(16);
    /**
     * Issues the fresh business and GL entry primary keys assigned in MergeVchEntryRows.
     */
    private VchEntryPKGenerator pkGenerator = new VchEntryPKGenerator();
    private SingleTaskResult taskResult;

    @Override
    protected void DoAction() {
        //获取多语言信息
        String language = ResManager.getLanguage();
        // On a cache miss the message is loaded once and stored under the current language; later
        // bills in that language reuse it.
        Map<String,String> langCache = KD_MULTI_LANG_CACHE.get(language);
        if(langCache == null){
            langCache = new HashMap<>(24);
            langCache.put("MergeToGLVoucher_0", ResManager.loadKDString("将业务凭证合并至总账凭证", "MergeToGLVoucher_0", "fi-ai-mservice",new Object[0]));
            KD_MULTI_LANG_CACHE.put(language,langCache);
        }
        
        BizVoucher bizVoucher = null;
        // When this bill's business voucher was not rebuilt, the historical one is merged instead.
        // A null from either source means there is nothing to merge.
        if (!billResult.isSkipBuildBizVch()) {
            bizVoucher = billResult.getNewBizVoucher();
        } else {
            bizVoucher = billResult.getHistBizVoucher();
        }
        if (bizVoucher == null) {
            return;
        }
        WriteInfoLog(KD_MULTI_LANG_CACHE.get(language).get("MergeToGLVoucher_0"));
        MergeBizVoucher(bizVoucher);
    }

    private void MergeBizVoucher(BizVoucher bizVoucher) {
        if(!CanMergeToGlVoucher(bizVoucher)) {
            return;
        }

        GLVoucher glVoucher = null;
        // Calc group key

        Map<String, DynamicProperty> fldProperties = billResult.getFirstRowProps();
        DynamicObject sourceRow = billResult.getFirstRow();
        // Groups by book, voucher type, period, the union value read from the bill's first row and
        // the extension field value. Business vouchers that give equal keys end up in one GL
        // voucher.
        GLVoucherGroupKey headRegion = CreateHeadGroupKey(fldProperties, sourceRow, bizVoucher);
        // If not exist a head group key
        if (!glVouchers.containsKey(headRegion)) {
            // Create head
            glVoucher = CreateGLVoucher(bizVoucher);
            glVoucher.setGroupKey(headRegion);
            glVouchers.put(headRegion, glVoucher);
            // Seeds an empty entry-group map for the new voucher. MergeVchEntryRows fetches it by
            // voucher and calls containsKey on it in merge mode, which would fail on a missing
            // map.
            glVchEntryRows.put(glVoucher, new HashMap<GLVoucherEntryGroupKey, GLVoucherEntry>());
        } else {
            // Merge head
            glVoucher = glVouchers.get(headRegion);
            MergeHead(glVoucher, bizVoucher);
        }
        // 合并行
        MergeVchEntryRows(glVoucher, bizVoucher);
    }

    private void MergeVchEntryRows(GLVoucher glVoucher, BizVoucher bizVoucher) {
        glVoucher.getEntryRows().size();
        Map<GLVoucherEntryGroupKey, GLVoucherEntry> dctGLVoucherRows = glVchEntryRows.get(glVoucher);
        GLVoucherEntry glVchEntryRow;
        // When enabled, each business-to-GL row link is also recorded in the task result's ID maps
        // and business entry map.
        boolean isClearEntry = FahOptimizeControlPanel.isBizVchEntryWriteGlVchEntryId();
        // Without entry-row merging, every business row gets its own GL row, so the GL voucher
        // grows by exactly the number of business rows.
        if (!taskContext.getBookInfo().isMergeEntryRow()) {
            for (BizVoucherEntry bizVchEntryRow : bizVoucher.getEntryRows()) {
                // Every business row gets a new primary key here, replacing any earlier one,
                // before it is linked to a GL row.
                bizVchEntryRow.setEntryId(pkGenerator.genBizVoucherEntryPk());
                glVchEntryRow = CreateGLVoucherRow(bizVchEntryRow);
                glVchEntryRow.setEntryId(pkGenerator.genGlVoucherEntryPk());
                glVchEntryRow.setForgid(bizVoucher.getOrgId());
                glVchEntryRow.setFperiodid(bizVoucher.getPeriodId());
                glVchEntryRow.setSourceBillNo(bizVoucher.getSourceBillNo());
                glVchEntryRow.setTplEntrySeq(bizVchEntryRow.getTplEntrySeq());

                glVoucher.getEntryRows().add(glVchEntryRow);

                bizVchEntryRow.setGLVoucherEntryID(glVchEntryRow.getEntryId());
                if (isClearEntry) {
                    taskResult.getBToGEntryIDMap().put(bizVchEntryRow.getEntryId(), glVchEntryRow.getEntryId());
                    // The GL-to-business map is one-to-many. In this branch each set holds a
                    // single ID, while the merge branch can add several to one set.
                    taskResult.getGToBEntryIDMap().computeIfAbsent(glVchEntryRow.getEntryId(), key -> new HashSet<>()).add(bizVchEntryRow.getEntryId());
                    taskResult.getBizEntriesMap().put(bizVchEntryRow.getEntryId(), bizVchEntryRow);
                }
            }
        } else {
            for (BizVoucherEntry bizVchEntryRow : bizVoucher.getEntryRows()) {
                bizVchEntryRow.setEntryId(pkGenerator.genBizVoucherEntryPk());
                GLVoucherEntryGroupKey entryGroupKey = unionHelper.CreateEntryGroupKey(bizVoucher, bizVchEntryRow);
                // A row merges only if a GL row with the same key already exists and the business
                // row allows merging. Example: rows A and B have equal keys and both are
                // mergeable, so A creates GL row G and B merges into G. If B were not mergeable it
                // would get its own row, and the put below would make that new row the merge
                // target for later rows with that key.
                if (dctGLVoucherRows.containsKey(entryGroupKey) && bizVchEntryRow.isNeedMerge()) {
                    glVchEntryRow = dctGLVoucherRows.get(entryGroupKey);
                    MergeVchEntryRow(glVoucher, glVchEntryRow, bizVchEntryRow);
                } else {
                    glVchEntryRow = CreateGLVoucherRow(bizVchEntryRow);
                    glVchEntryRow.setEntryId(pkGenerator.genGlVoucherEntryPk());
					glVchEntryRow.setForgid(bizVoucher.getOrgId());
					glVchEntryRow.setFperiodid(bizVoucher.getPeriodId());
					glVchEntryRow.setSourceBillNo(bizVoucher.getSourceBillNo());
                    glVchEntryRow.setTplEntrySeq(bizVchEntryRow.getTplEntrySeq());
                    glVchEntryRow.setAccountId(bizVchEntryRow.getAccountId());
                    glVoucher.getEntryRows().add(glVchEntryRow);
                    dctGLVoucherRows.put(entryGroupKey, glVchEntryRow);
                }
                // Set in both branches, so every business row carries the ID of the GL row it
                // ended up in, new or merged.
                bizVchEntryRow.setGLVoucherEntryID(glVchEntryRow.getEntryId());
                if (isClearEntry) {
                    taskResult.getBToGEntryIDMap().put(bizVchEntryRow.getEntryId(), glVchEntryRow.getEntryId());
                    // A merged row adds its ID to the existing GL row's set, giving {A, B} for row
                    // G in the example above.
                    taskResult.getGToBEntryIDMap().computeIfAbsent(glVchEntryRow.getEntryId(), key -> new HashSet<>()).add(bizVchEntryRow.getEntryId());
                    taskResult.getBizEntriesMap().put(bizVchEntryRow.getEntryId(), bizVchEntryRow);
                }
            }
        }
    }

    private boolean CanMergeToGlVoucher(BizVoucher bizVoucher) {
        boolean exStatus = bizVoucher.isError();
        long glVoucherId = bizVoucher.getGlVoucherId();
        // 异常的业务凭证不生成总账凭证
        if (exStatus) {
            String logMessage = ResManager.loadKDString("存在异常的业务凭证，无法生成总账凭证。", "MergeToGLVoucher_4", "fi-ai-mservice",new Object[0]);
            WriteWarnLog(logMessage);
            // Reported at warning level, so the bill is skipped without an error entry.
            WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, logMessage);
            return false;
        }
        //是否已生成总账凭证
        if(glVoucherId > 0){
            String logMessage = ResManager.loadKDString("业务凭证已生成总账凭证，无需重新生成。", "MergeToGLVoucher_5", "fi-ai-mservice",new Object[0]);
            WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, logMessage);
            WriteInfoLog(logMessage);
            return false;
        }
        return true;
    }

    private GLVoucherGroupKey CreateHeadGroupKey(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, BizVoucher bizVoucher) {
        // Evaluated against the bill's first row only, through the union-key handle of the task
        // result's source bill compiler.
        String unionFieldValue = taskResult.getSourceBillCompiler().getUnionKeyGetHandle().GetVchFldValue(fldProperties, sourceRow, null);
        return new GLVoucherGroupKey(
                bizVoucher.getBookId(),
                bizVoucher.getVchTypeId(),
                bizVoucher.getPeriodId(),
                unionFieldValue,
                bizVoucher.getExpandFieldValue());
    }

    private GLVoucher CreateGLVoucher(BizVoucher bizVoucher) {
        GLVoucher glVoucher = new GLVoucher();
        glVoucher.setTmpGuid(UUID.randomUUID().toString());
        // Records which GL voucher a business voucher went into, keyed by temporary GUIDs.
        // MergeHead records the same link for vouchers that join an existing head.
        taskResult.getBizGroupToGlMap().put(bizVoucher.getTmpGuid(), glVoucher.getTmpGuid());
        glVoucher.setBillStatus("A");
        glVoucher.setVchTypeId(bizVoucher.getVchTypeId());
        // Book, book type and org come from the task's book info, not from the business voucher.
        glVoucher.setBookId(taskContext.getBookInfo().getBookId());
        glVoucher.setBookTypeId(taskContext.getBookInfo().getBookTypeId());
        glVoucher.setOrgId(taskContext.getBookInfo().getAcctOrgId());
        glVoucher.setLocalcur(bizVoucher.getLocalCurrencyId());
        glVoucher.setSourceType("4");
        glVoucher.setSourceSys(bizVoucher.getSourceSys());
        glVoucher.setSourceBill(bizVoucher.getSourceBill());
        glVoucher.setAttachment(bizVoucher.getAttachment());
        glVoucher.setPeriodId(bizVoucher.getPeriodId());
        glVoucher.setBizDate(bizVoucher.getBizDate());
        glVoucher.setBookedDate(bizVoucher.getBookedDate());
        glVoucher.setSourceBillId(bizVoucher.getSourceBillId());
        glVoucher.setSourceBillNo(bizVoucher.getSourceBillNo());
        glVoucher.setCashier(bizVoucher.getCashier());
        glVoucher.setCheckstatus(bizVoucher.getCheckstatus());
        glVoucher.setExpandFieldValue(bizVoucher.getExpandFieldValue());
        // One timestamp serves as both create and modify time, so the two are equal on a new
        // voucher.
        Date now = TimeServiceHelper.now();
        glVoucher.setCreateTime(now);
        glVoucher.setCreatorId(bizVoucher.getCreatorId());
        glVoucher.setModifierId(bizVoucher.getModifierId());
        glVoucher.setModifyTime(now);
        String description = bizVoucher.getDescription();
        // A null description is stored as empty text.
        if (null == description)
            description = "";
        glVoucher.setDescription(description);
        // Submit flag and union type come from the task's template rather than the business
        // voucher.
        glVoucher.setIssubmit(this.taskContext.getTemplate().isSubmit());
        glVoucher.setTemplateId(bizVoucher.getTemplateId());
        glVoucher.setUnionType(this.taskContext.getTemplate().getUnionType());

        glVoucher.setBookCyId(bizVoucher.getBookCyId());
        return glVoucher;
    }

    /**
     * Copies the business row field by field. The GL row shares the business row's temporary GUID,
     * but its entry ID is assigned by the caller.
     */
    private GLVoucherEntry CreateGLVoucherRow(BizVoucherEntry bizVchEntryRow) {
        GLVoucherEntry glVchEntryRow = new GLVoucherEntry();
        glVchEntryRow.setTmpGuid(bizVchEntryRow.getTmpGuid());
        glVchEntryRow.setSeq(bizVchEntryRow.getSeq());
        glVchEntryRow.setDescription(bizVchEntryRow.getDescription());
        glVchEntryRow.setAccountId(bizVchEntryRow.getAccountId());
        glVchEntryRow.setIllusGroupId(bizVchEntryRow.getIllusGroupId());
        glVchEntryRow.setCashAcct(bizVchEntryRow.isCashAcct());
        glVchEntryRow.setAssgrpId(bizVchEntryRow.getAssgrpId());
        glVchEntryRow.setIllusGrpId(bizVchEntryRow.getIllusGrpId());
        glVchEntryRow.setOriCurrencyId(bizVchEntryRow.getOriCurrencyId());
        glVchEntryRow.setLocalExchangeRate(bizVchEntryRow.getLocalExchangeRate());
        glVchEntryRow.setOriDebit(bizVchEntryRow.getOriDebit());
        glVchEntryRow.setOriCredit(bizVchEntryRow.getOriCredit());
        glVchEntryRow.setLocalDebit(bizVchEntryRow.getLocalDebit());
        glVchEntryRow.setLocalCredit(bizVchEntryRow.getLocalCredit());
        glVchEntryRow.setComAssist(bizVchEntryRow.getComAssist());

        //记账币相同的场合，汇率设置为1，原币变为和金额一致
        long bookCurrencyId = taskContext.getBookInfo().getCyId();
        // Example: book currency equals the row's original currency, local debit is 100 and
        // original debit is 95. The GL row then gets rate 1 and original debit 100.
        if(bizVchEntryRow.getOriCurrencyId() == bookCurrencyId){
            glVchEntryRow.setLocalExchangeRate(BigDecimal.ONE);
            glVchEntryRow.setOriDebit(glVchEntryRow.getLocalDebit());
            glVchEntryRow.setOriCredit(glVchEntryRow.getLocalCredit());
        }

        glVchEntryRow.setDcDirectory(bizVchEntryRow.getDcDirectory());
        glVchEntryRow.setQty(bizVchEntryRow.getQty());
        glVchEntryRow.setUnitId(bizVchEntryRow.getUnitId());
        glVchEntryRow.setPrice(bizVchEntryRow.getPrice());
        glVchEntryRow.setMaincfitemID(bizVchEntryRow.getMaincfitemID());
        glVchEntryRow.setSupcfitemID(bizVchEntryRow.getSupcfitemID());
        glVchEntryRow.setMaincfamount(bizVchEntryRow.getMaincfamount());
        glVchEntryRow.setSupcfamount(bizVchEntryRow.getSupcfamount());
        glVchEntryRow.setMaincfassgrp(bizVchEntryRow.getMaincfassgrp());
        //主/附表金额币别
        glVchEntryRow.setMaincfcurrencyId(bizVchEntryRow.getMaincfcurrencyId());
        glVchEntryRow.setMaincforiamount(bizVchEntryRow.getMaincforiamount());
        glVchEntryRow.setSuppcforiamount(bizVchEntryRow.getSuppcforiamount());
        glVchEntryRow.setExpireDate(bizVchEntryRow.getExpireDate());
        glVchEntryRow.setEntryBizDate(bizVchEntryRow.getEntryBizDate());
        glVchEntryRow.setBusinessNum(bizVchEntryRow.getBusinessNum());
        glVchEntryRow.setExpandFieldValue(bizVchEntryRow.getExpandFieldValue());
        return glVchEntryRow;
    }

    private void MergeHead(GLVoucher glVoucher, BizVoucher bizVoucher) {
        WriteInfoLog(ResManager.loadKDString("合并业务凭证头字段", "MergeToGLVoucher_6", "fi-ai-mservice",new Object[0]));
        // The link is recorded before the helper merges, so it also exists for vouchers that join
        // an existing head rather than create one.
        taskResult.getBizGroupToGlMap().put(bizVoucher.getTmpGuid(), glVoucher.getTmpGuid());
        unionHelper.MergeHead(glVoucher, bizVoucher);
    }

    private void MergeVchEntryRow(GLVoucher glVoucher, GLVoucherEntry glVchEntryRow, BizVoucherEntry bizVchEntryRow) {
        unionHelper.MergeVchEntryRow(glVoucher, glVchEntryRow, bizVchEntryRow);
    }
}
