/*
 * Decides, for one source bill in a voucher build task, whether a business voucher and a general
 * ledger voucher should be built, and records the outcome as skip flags on the bill result.
 * DoAction logs progress with messages cached per language. It creates a new business voucher only
 * for bills in the task's need-build set. It then either skips the ledger voucher for
 * business-voucher-only mode or asks checkHistBizVouchers to weigh existing historical business
 * vouchers. Unless vouchers come from middle data, matchFilter finally tests every source row
 * against the template filter and skips both vouchers on the first failure.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.LRUCacheMap;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SingleTaskInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.VoucherOnlineDocument;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;

/**
 * @description: 初始化单据上下文信息，确认是否需要生成业务凭证、总账凭证
 */
public class InitBillVariable extends AbstractSingleBillAction {

    /**
     * Runs after the superclass constructor returns, so it relies on context being set there;
     * needBuildGLVoucher depends on the order of this list.
     */
    private List<SingleTaskInfo> allTaskInfos = context.getProgresser().getTaskInfos();
    /**
     * Shared by all instances and keyed by language, so the four log messages are loaded from
     * resources once per language instead of on every bill.
     */
    protected static final Map<String, Map<String, String>> KD_MULTI_LANG_CACHE = new LRUCacheMap<>(16);

    public InitBillVariable(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();

        String language = ResManager.getLanguage();
        Map<String, String> langCache = KD_MULTI_LANG_CACHE.get(language);
        if (langCache == null) {
            langCache = new HashMap<>(24);
            langCache.put("InitBillVariable_0", ResManager.loadKDString("初始化业务单据上下文信息，确认是否需要生成业务凭证、总账凭证", "InitBillVariable_0", "fi-ai-mservice"));
            langCache.put("InitBillVariable_1", ResManager.loadKDString("已经存在对应的业务凭证，无需重新生成", "InitBillVariable_1", "fi-ai-mservice"));
            langCache.put("InitBillVariable_2", ResManager.loadKDString("需要生成业务凭证", "InitBillVariable_2", "fi-ai-mservice"));
            langCache.put("InitBillVariable_3", ResManager.loadKDString("选择的生成模式是仅生成业务凭证，略过总账凭证生成", "InitBillVariable_3", "fi-ai-mservice"));
            KD_MULTI_LANG_CACHE.put(language, langCache);
        }

        // 初始化业务单据上下文信息，确认是否需要生成业务凭证、总账凭证
        WriteInfoLog(KD_MULTI_LANG_CACHE.get(language).get("InitBillVariable_0"));
        // 是否需要生成业务凭证
        if (!taskResult.getSrcBillIdsNeedBuild().contains(billContext.getSrcBillId())) {
            billResult.setSkipBuildBizVch(true);
            WriteInfoLog(KD_MULTI_LANG_CACHE.get(language).get("InitBillVariable_1"));
        } else {
            BizVoucher bizVoucher = new BizVoucher();
            // The new voucher gets a random GUID as its temporary id.
            bizVoucher.setTmpGuid(UUID.randomUUID().toString());
            billResult.setNewBizVoucher(bizVoucher);
            WriteInfoLog(KD_MULTI_LANG_CACHE.get(language).get("InitBillVariable_2"));
        }

        //当凭证生成模式选择了仅生成业务凭证时，不生成总账凭证。
        if (taskContext.getBookInfo().getBuildVoucherType() == BuildVoucherType.OnlyBizVoucher) {
            billResult.setSkipBuildGLVch(true);
            WriteInfoLog(KD_MULTI_LANG_CACHE.get(language).get("InitBillVariable_3"));
        } else {
            checkHistBizVouchers();
        }

        // Bills built from middle data return here, before template filter matching.
        if (taskContext.isBuildBizvoucherFromMidle()) {
            return;
        }
        String entityName = null;
        // A nonzero event class id takes the entity name from event metadata; zero falls back to
        // the source bill's entity number. The name keys the selected-entities map.
        if (taskContext.getTemplate().getEventClassId() != 0L) {
            entityName = AiEventMetaUtil.getEntityType(taskContext.getTemplate().getEventClassId()).getName();
        } else {
            entityName = taskContext.getSourceBill().getEntityNumber();
        }
        matchFilter(entityName);
    }

    /**
     * 匹配过滤条件
     */
    private void matchFilter(String entityName) {
        // The empty branch deliberately does nothing, because the exact-match template was already
        // filtered earlier.
        if (context.isExactMatchedVchTemplate() && FahOptimizeControlPanel.getVchTemplateFilterOptimizeFlag()) {
            // 对于直接指定了凭证模板的，不需要在这里判断模板的过滤条件，模板过滤条件在筛选模板处已经处理过
        } else {
            SelectedSourceEntity selectedEntity = billResult.getTaskResult().getSelectedEntities().get(entityName);
            List<DynamicObject> sourceRows = selectedEntity.getSourceRows().get(billContext.getSrcBillId());
            Map<String, DynamicProperty> fldProperties = selectedEntity.getFldProperties();
            // One failing row is enough to reject the whole bill: both skip flags are set and the
            // remaining rows are not checked.
            for (DynamicObject sourceRow : sourceRows) {
                if (!billResult.getTaskResult().getTplCompiler().getCheckVchTemplateFilterHandle().GetVchFldValue(fldProperties, sourceRow, sourceRow)) {
                    WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Error
                            , ResManager.loadKDString("单据不符合凭证模板适用条件。", "InitBillVariable_5", "fi-ai-mservice")
                            , VoucherOnlineDocument.VCH_TEMPLATE_NOT_MATCH);
                    billResult.setSkipBuildBizVch(true);
                    billResult.setSkipBuildGLVch(true);
                    return;
                }
            }
        }
    }

    /**
     * 存在历史业务凭证时，判断是否允许追单
     */
    private void checkHistBizVouchers() {
        // Without history for this bill, the ledger skip flag keeps whatever value it already had.
        if (taskResult.getHistBizVouchers().containsKey(billContext.getSrcBillId())) {
            List<BizVoucher> histBizVouchers = taskResult.getHistBizVouchers().get(billContext.getSrcBillId());
            boolean needMergeGLVoucher = needBuildGLVoucher(histBizVouchers);
            if (needMergeGLVoucher) {
                billResult.setSkipBuildGLVch(false);
                // Only the first historical voucher is kept as the one to append ledger entries
                // to.
                billResult.setHistBizVoucher(histBizVouchers.get(0));//记住要追单的历史业务凭证
            } else {
                billResult.setSkipBuildGLVch(true);
                WriteInfoLog(ResManager.loadKDString("已存在对应的总账凭证。", "InitBillVariable_4", "fi-ai-mservice"));
                // The existing ledger voucher is both logged as info and reported as an error
                // detail.
                WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Error,
                        ResManager.loadKDString("已存在对应的总账凭证。", "InitBillVariable_4", "fi-ai-mservice"));
            }
        }
    }

    /**
     * 判断是否需要生成总账凭证（追单）：
     * 1）源单为 MultiDap 时：未忽略模板唯一性，且已存在同模板、同账簿的总账凭证时，不需要生成
     * 2）其他情况：历史业务凭证已有总账凭证时不需要生成；
     * 非仅生成总账凭证模式下，源单不在本次需生成的集合中，且在本任务之前的同账簿、同单据的其他任务中已包含该源单时，也不需要生成
     */
    private boolean needBuildGLVoucher(List<BizVoucher> histBizVouchers) {
        // Starts at true, so building stays allowed unless a check below finds an existing ledger
        // voucher.
        boolean needMergeGLVoucher = true;

        if (taskContext.getSourceBill().isMultiDap()) {
            if (!taskContext.getSourceBill().isIgnoreTemplateUnique()) {
                // 忽略模板唯一性时，不校验是否已存在
                for (BizVoucher bv : histBizVouchers) {
                    // A history voucher blocks building only when it has a positive ledger voucher
                    // id, the same template id (ignoring case) and the same book id.
                    if (bv.getGlVoucherId() > 0l
                            && bv.getTemplateId().equalsIgnoreCase(taskContext.getTemplate().getId())
                            && bv.getBookId() == taskContext.getBookInfo().getBookId()) {
                        needMergeGLVoucher = false;
                        break;
                    }
                }
            }
        } else {
            // Outside MultiDap, only the first historical voucher's ledger id is checked.
            BizVoucher histBizVoucher = histBizVouchers.get(0);
            if (histBizVoucher.getGlVoucherId() > 0L) {
                needMergeGLVoucher = false;
            }
            // 仅生成总账凭证模式下，不检查其他任务
            if (taskContext.getBookInfo().getBuildVoucherType() == BuildVoucherType.OnlyGLVoucher) {
                return needMergeGLVoucher;
            }

            Object billId = billContext.getSrcBillId();
            if (taskResult.getSrcBillIdsNeedBuild().contains(billId)) {
                // 本次任务需要生成的源单，无需检查其他任务
                return needMergeGLVoucher;
            }

            // 只检查排在本任务之前的任务
            for (SingleTaskInfo taskInfo : allTaskInfos) {
                if (taskInfo.getTaskId().equalsIgnoreCase(taskContext.getTaskId())) {
                    break;
                }
                if (taskInfo.getBookId() != taskContext.getBookInfo().getBookId()
                        || !taskInfo.getEntityNumber().equalsIgnoreCase(taskContext.getSourceBill().getEntityNumber())) {
                    continue;
                }
                if (taskInfo.getSrcBillIds().contains(billId)) {
                    needMergeGLVoucher = false;
                    break;
                }
            }
        }
        return needMergeGLVoucher;
    }
}
