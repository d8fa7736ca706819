/*
 * Builds the text template whose evaluated value is the key for merging source bills into
 * vouchers, wraps it in a dynamic text handle and exposes the fields it reads.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.ArrayList;
import java.util.List;

import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.DynamicTextGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 编译源单的合并键：一单一凭证时为单据id，合并生成时为各合并字段的值
 */
public class SourceBillCompiler {
    private final DynamicTextGetHandle unionKeyGetHandle;

    public SourceBillCompiler(ISingleTaskContext taskContext) {
        List<String> fields = new ArrayList<>();
        if (taskContext.getTemplate().getUnionType() == GLVoucherUnionType.Single) {
            fields.add("id");
        } else {
            fields.addAll(taskContext.getSourceBill().getUnionFields());
        }
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            // Each field becomes {field}, joined by |. For example, union fields org and date give
            // {org}|{date}, single mode gives {id}, and no union fields give an empty text.
            text.append(text.length() == 0 ? "" : "|").append('{').append(field).append('}');
        }
        unionKeyGetHandle = new DynamicTextGetHandle(taskContext, text.toString(), "");
    }

    public DynamicTextGetHandle getUnionKeyGetHandle() {
        return unionKeyGetHandle;
    }

    public List<IVariableMode> getVars() {
        return unionKeyGetHandle.getVars();
    }
}
