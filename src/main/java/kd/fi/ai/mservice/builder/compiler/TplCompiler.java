/*
 * Compiles the task's voucher template once: its applicability filter, one group compiler per
 * non-null business group in template order, and every entry of those groups indexed by entry id.
 * The group compilers build the entry compilers and this class only collects them, so the same
 * entry object is reachable both through its group and through the map. getVars concatenates the
 * fields read by the template filter, the group filters and the entries, in that order, without
 * removing duplicates.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 编译任务的凭证模板：模板适用条件、各业务分组（按模板顺序）及全部分录（按分录id）
 */
public class TplCompiler {
    private final VCHTemplate vchTemplate;
    private final FormulaGetHandle<Boolean> checkVchTemplateFilterHandle;
    private final List<TplGroupCompiler> tplGroupCompilers = new ArrayList<>();
    private final Map<String, TplEntryCompiler> tplEntryCompilers = new LinkedHashMap<>();

    public TplCompiler(ISingleTaskContext taskContext) {
        this.vchTemplate = taskContext.getTemplate();
        this.checkVchTemplateFilterHandle = new FormulaGetHandle<>(taskContext, vchTemplate.getFilter(), Boolean.TRUE);
        for (VchTplBizGroup group : vchTemplate.getBizGroups()) {
            // Null groups are skipped rather than compiled.
            if (group == null) {
                continue;
            }
            TplGroupCompiler groupCompiler = new TplGroupCompiler(taskContext, group);
            tplGroupCompilers.add(groupCompiler);
            for (TplEntryCompiler entryCompiler : groupCompiler.getTplEntryCompilers()) {
                // Entries with the same id collapse to the later one in the map, while each group
                // still lists both.
                tplEntryCompilers.put(entryCompiler.getVchTempEntry().getId(), entryCompiler);
            }
        }
    }

    public VCHTemplate getVchTemplate() {
        return vchTemplate;
    }

    public FormulaGetHandle<Boolean> getCheckVchTemplateFilterHandle() {
        return checkVchTemplateFilterHandle;
    }

    public List<TplGroupCompiler> getTplGroupCompilers() {
        return tplGroupCompilers;
    }

    public Map<String, TplEntryCompiler> getTplEntryCompilers() {
        return tplEntryCompilers;
    }

    /**
     * 模板、分组及分录引用的全部源单字段
     */
    public List<IVariableMode> getVars() {
        List<IVariableMode> vars = new ArrayList<>(checkVchTemplateFilterHandle.getVars());
        for (TplGroupCompiler group : tplGroupCompilers) {
            vars.addAll(group.getCheckGroupFilterHandle().getVars());
        }
        for (TplEntryCompiler entry : tplEntryCompilers.values()) {
            vars.addAll(entry.getVars());
        }
        return vars;
    }
}
