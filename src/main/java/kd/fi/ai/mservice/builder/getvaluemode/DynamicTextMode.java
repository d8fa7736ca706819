/*
 * Fills a text template row by row. Each brace-enclosed field path is replaced by that field's
 * value, read first from the extension row and then from the source row, as SourceBillFieldMode
 * does; all other text is kept as written. The constructor scans the template once and registers
 * each placeholder as a variable.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * 动态文本：文本中的 {字段路径} 替换为源单行的字段值，其余原样保留
 */
public class DynamicTextMode implements IGetValueMode<String> {
    /**
     * Matches non-empty content inside a single pair of braces, for example {customer.number};
     * "{}" is not matched, and with nested braces only the innermost pair matches.
     */
    private static final Pattern FIELD = Pattern.compile("\\{([^{}]+)\\}");

    private final String text;
    private final List<IVariableMode> vars = new ArrayList<>();

    public DynamicTextMode(ISingleTaskContext taskContext, String text) {
        this.text = text;
        Matcher m = FIELD.matcher(text);
        while (m.find()) {
            vars.add(new SourceBillFieldMode<>(taskContext.getSrcEntityType(), m.group(1).trim()));
        }
    }

    @Override
    public String GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        Matcher m = FIELD.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object value = SourceBillFieldMode.getFieldValue(fldProperties, m.group(1).trim(), sourceRow, extRow);
            // quoteReplacement stops a $ or a backslash in the value from being read as a group
            // reference; a null value becomes empty text.
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }
}
