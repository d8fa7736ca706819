/*
 * Compiles one business group of a voucher template as soon as it is constructed. It builds a
 * Boolean formula handle for the group's filter and one TplEntryCompiler for each entry, all bound
 * to the same task context. The getters only hand out what the constructor built.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.ArrayList;
import java.util.List;

import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;

/**
 * 编译一个业务分组：分组适用条件及其下各分录
 */
public class TplGroupCompiler {
    private final FormulaGetHandle<Boolean> checkGroupFilterHandle;
    private final List<TplEntryCompiler> tplEntryCompilers = new ArrayList<>();

    public TplGroupCompiler(ISingleTaskContext taskContext, VchTplBizGroup bizGroup) {
        this.checkGroupFilterHandle = new FormulaGetHandle<>(taskContext, bizGroup.getFilter(), Boolean.TRUE);
        // Entries are compiled eagerly and kept in the order getVchEntrys returns them.
        for (VchTplEntry entry : bizGroup.getVchEntrys()) {
            tplEntryCompilers.add(new TplEntryCompiler(taskContext, entry));
        }
    }

    public FormulaGetHandle<Boolean> getCheckGroupFilterHandle() {
        return checkGroupFilterHandle;
    }

    public List<TplEntryCompiler> getTplEntryCompilers() {
        // Returns the live list, so anything a caller adds or removes changes this compiler's
        // entries.
        return tplEntryCompilers;
    }
}
