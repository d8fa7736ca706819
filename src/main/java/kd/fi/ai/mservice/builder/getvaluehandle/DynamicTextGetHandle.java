/*
 * Turns a dynamic text template into a string field value and fills two placeholders with the
 * newest task-history messages of the source bill. The constructor rewrites each {sscApproveMsg}
 * and {sscInnerMsg} placeholder into a dollar-delimited tag and records which ones were present.
 * It then compiles right away: blank text gives a constant mode that returns the default value,
 * and other text gives a DynamicTextMode. GetVchFldValue evaluates that mode for each row. It then
 * swaps each recorded tag for a message queried by the row's id.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.DynamicTextMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.v2.fah.utils.StringUtils;

public class DynamicTextGetHandle extends AbstractGetValueHandle<String> {
    private static final String SSC_INNER_MSG = "{sscInnerMsg}";
    /**
     * The same constant serves twice. As a replaceAll replacement it writes the literal text
     * $sscApproveMsg$, because each escaped dollar becomes a plain dollar. As a regex later it
     * matches that same literal text.
     */
    private static final String SSC_INNER_MSG_TAG = "\\$sscInnerMsg\\$";
    private static final String SSC_APPROVE_MSG = "{sscApproveMsg}";
    private static final String SSC_APPROVE_MSG_TAG = "\\$sscApproveMsg\\$";
    protected String dynamicText;
    protected String defValue;

    protected IGetValueMode<String> valueMode;
    /**
     * Set only in the constructor, so the task-history query and the substitution run per row only
     * when the original text held the placeholder.
     */
    private boolean hasSscApproveMsg = false;
    private boolean hasSscInnerMsg = false;

    public DynamicTextGetHandle(ISingleTaskContext taskContext, String dynamicText, String defValue) {
        super(taskContext);
        if(dynamicText != null){
            // 将含有{}的占位符替换成特殊标记
            if(dynamicText.indexOf(SSC_APPROVE_MSG) != -1){
                // The braces are swapped for a tag before compiling, and GetVchFldValue later
                // replaces that tag in the evaluated text.
                dynamicText = dynamicText.replaceAll("\\{sscApproveMsg\\}", SSC_APPROVE_MSG_TAG);
                hasSscApproveMsg = true;
            }
            if(dynamicText.indexOf(SSC_INNER_MSG) != -1){
                dynamicText = dynamicText.replaceAll("\\{sscInnerMsg\\}", SSC_INNER_MSG_TAG);
                hasSscInnerMsg = true;
            }
        }
        // Stored after the rewrite, so Compile sees the tagged text. Null text stays null and
        // compiles to the constant mode.
        this.dynamicText = dynamicText;
        this.defValue = defValue;
        this.preCompile();
    }

    public void matchBatchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // This acts only when the compiled mode is a FormulaMode; any other mode makes the call do
        // nothing.
        if(valueMode instanceof FormulaMode){
            FormulaMode<String> formualModel = (FormulaMode<String>) valueMode;
            formualModel.matchBatchFunction(fldProperties, sourceRow);
        }
    }

    @Override
    public List<IVariableMode> getVars() {
        return valueMode.getVars();
    }

    @Override
    public void Compile() {
        // Blank or null text returns defValue unchanged for every row.
        if (StringUtils.isBlank(dynamicText)){
            valueMode = new ConstMode<>(defValue);
            description = ResManager.loadKDString("(无)", "DynamicTextGetHandle_0", "fi-ai-mservice", new Object[0]);
        }else{
            valueMode = new DynamicTextMode(taskContext, dynamicText);
            description = String.format(ResManager.loadKDString("动态文本的值为：%s", "DynamicTextGetHandle_1", "fi-ai-mservice", new Object[0]), dynamicText);
        }
    }

    @Override
    public String GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        String value = valueMode.GetValue(fldProperties, sourceRow, extRow);
        // A null evaluated value skips both substitutions. Each flagged placeholder costs its own
        // query per row.
        if(hasSscApproveMsg && value != null){
            Long billID = sourceRow.getLong("id");
            String msg = getSscMsg(billID, SSC_APPROVE_MSG);
            // quoteReplacement keeps dollars and backslashes in the message literal. For example,
            // "Paid $sscApproveMsg$" with the message "OK $5" becomes "Paid OK $5".
            value = value.replaceAll(SSC_APPROVE_MSG_TAG, Matcher.quoteReplacement(msg));
        }
        if(hasSscInnerMsg && value != null){
            Long billID = sourceRow.getLong("id");
            String msg = getSscMsg(billID, SSC_INNER_MSG);
            value = value.replaceAll(SSC_INNER_MSG_TAG, Matcher.quoteReplacement(msg));
        }
        return value;
    }

    private String getSscMsg(Long billID, String msgType) {
        // Task-history rows whose billid equals the bill id as text are sorted newest first by
        // completetime, and only the first row is read. try-with-resources closes the DataSet.
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "task_taskhistory", "id,innermsg,apprevalmessage,completetime", new QFilter[]{new QFilter("billid", "=",billID.toString())}, "completetime desc")){
            if(ds.hasNext()){
                Row r = ds.next();
                if(SSC_APPROVE_MSG.equals(msgType)){
                    return Objects.toString(r.getString("apprevalmessage"), "");
                }else{
                    return Objects.toString(r.getString("innermsg"), "");
                }
            }
        }
        // With no history row the tag is replaced by an empty string, which removes it from the
        // text.
        return "";
    }

    private void preCompile(){
        this.Compile();
    }
    
}
