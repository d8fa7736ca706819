/*
 * Chooses the template business group for a bill by testing each group's filter against the bill's
 * first row, and stores the first match on the bill result. If no group matches, the bill is
 * marked so its business voucher is not built, a warning is logged and a template error is
 * reported.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.LRUCacheMap;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

public class SelectTplGroup extends AbstractSingleBillAction {

    public SelectTplGroup(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    /**
     * Static and shared by all instances: language to localized messages, holding at most 16
     * languages.
     */
    protected final static Map<String, Map<String, String>> KD_MULTI_LANG_CACHE = new LRUCacheMap<>(16);
    @Override
    protected void DoAction() {
        // Runs the base action first, before the group is chosen.
        super.DoAction();
        //获取多语言信息
        String language = ResManager.getLanguage();
        Map<String,String> langCache = KD_MULTI_LANG_CACHE.get(language);
        if(langCache == null){
            langCache = new HashMap<>(24);
            langCache.put("SelectTplGroup_0", ResManager.loadKDString("选择业务分组失败：没有符合条件的业务分组。", "SelectTplGroup_0", "fi-ai-mservice", new Object[0]));
            langCache.put("SelectTplGroup_1", ResManager.loadKDString("业务分组选择成功。", "SelectTplGroup_1", "fi-ai-mservice", new Object[0]));
            KD_MULTI_LANG_CACHE.put(language,langCache);
        }

        TplCompiler tplCompiler = this.billResult.getTaskResult().getTplCompiler();
        //2 获取第一行数据及数据结构
        //2.	遍历业务分组
        //2.1	对比业务分组的行过滤条件，若第一行数据满足，选定业务分组，跳出；
        TplGroupCompiler tplGroupCompiler = null;
        DynamicObject firstRow = billResult.getFirstRow();
        Map<String, DynamicProperty> fldProperties = billResult.getFirstRowProps();
        // Groups are tried in the compiler's order and the first match wins, so that order decides
        // between overlapping filters.
        for (TplGroupCompiler candidate : tplCompiler.getTplGroupCompilers()) {
            if(candidate.getCheckGroupFilterHandle().GetVchFldValue(fldProperties, firstRow, null)){
                tplGroupCompiler = candidate;
                break;
            }
        }
        //2.2	如果未找到合适的业务分组，返回！
        if(tplGroupCompiler == null){
            // In MergeToGLVoucher this flag makes DoAction use the historical business voucher
            // instead of a new one.
            billResult.setSkipBuildBizVch(true);
            String message = KD_MULTI_LANG_CACHE.get(language).get("SelectTplGroup_0");
            WriteWarnLog(message);
            WriteReportDetail(VoucherCheckItem.Template, VoucherErrLevel.Error, message);
            return;
        }
        // Set only when a group matched, for use by later actions on this bill.
        billResult.setTplGroupCompiler(tplGroupCompiler);
        WriteInfoLog(KD_MULTI_LANG_CACHE.get(language).get("SelectTplGroup_1"));
    }
}
