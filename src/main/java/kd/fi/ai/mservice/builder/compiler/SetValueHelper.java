/*
 * Compiles the voucher header's value handles once from the task's template and hands out small
 * setter lambdas, one per group of header fields. A caller applies each lambda to a voucher with
 * the current field properties and source row. The handles built in the constructor are shared by
 * every lambda, and getVars gathers the source fields they read. The account set handle for entry
 * accounts is also built here and only passed through.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.ai.Period;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.getvaluehandle.DynamicTextGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.SourceFieldGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.setvaluehandle.AccountSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.SetHeadValueHandle;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.v2.fah.utils.StringUtils;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;

/**
 * 凭证头各组字段的填写处理，及分录科目的填写处理
 */
public class SetValueHelper {
    private final ISingleTaskContext taskContext;
    private final SourceFieldGetHandle<Object> billNoHandle;
    private final SourceFieldGetHandle<Object> dateHandle;
    private final DynamicTextGetHandle descriptionHandle;
    private final Map<String, FormulaGetHandle<Object>> headExtFieldHandles = new LinkedHashMap<>();
    private final AccountSetHandle accountSetHandle;

    public SetValueHelper(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        this.taskContext = taskContext;
        VCHTemplate template = taskContext.getTemplate();
        // The bill number field name is derived from the source entity's name by the shared
        // utility, not from the template.
        this.billNoHandle = new SourceFieldGetHandle<>(taskContext, DapBuildVoucherCommonUtil.getBillNoFormBill(taskContext.getSrcEntityType().getName()));
        // The date handle stays null when the template has no date setting or its single field is
        // blank; the date setter then falls back to the current time.
        String dateField = template.getVchDateSet2() == null ? null : template.getVchDateSet2().getSingleField();
        this.dateHandle = StringUtils.isBlank(dateField) ? null : new SourceFieldGetHandle<>(taskContext, dateField);
        this.descriptionHandle = new DynamicTextGetHandle(taskContext, template.getDescription(), "");
        // Extension fields keep template order; two fields with the same name leave only the later
        // formula.
        if (template.getExtVchTplField() != null) {
            for (VchTplField field : template.getExtVchTplField()) {
                headExtFieldHandles.put(field.getFieldName(), new FormulaGetHandle<>(taskContext, field.getValDepends(), null));
            }
        }
        this.accountSetHandle = new AccountSetHandle(taskContext, taskResult, tplCompiler);
    }

    /**
     * 凭证头用到的源单字段
     */
    public List<IVariableMode> getVars() {
        // The order is bill number, date, description, then extension fields; duplicates are not
        // removed.
        List<IVariableMode> vars = new ArrayList<>(billNoHandle.getVars());
        if (dateHandle != null) {
            vars.addAll(dateHandle.getVars());
        }
        vars.addAll(descriptionHandle.getVars());
        headExtFieldHandles.values().forEach(h -> vars.addAll(h.getVars()));
        return vars;
    }

    /** 账簿、组织、来源单据、模板、本位币 */
    public SetHeadValueHandle getVchConstHandle() {
        return (billContext, billResult, group, voucher, props, row) -> {
            // Book, organisation and currency come from the task's book, so every voucher of one
            // task gets the same values; local and book currency both take the book's currency id.
            AcctBookInfo book = taskContext.getBookInfo();
            voucher.setBookId(book.getBookId());
            voucher.setBookTypeId(book.getBookTypeId());
            voucher.setOrgId(book.getAcctOrgId());
            voucher.setLocalcur(book.getCyId());
            voucher.setBookCyId(book.getCyId());
            voucher.setSourceSys(taskContext.getSourceBill().getBizAppId());
            voucher.setSourceBill(taskContext.getSourceBill().getEntityNumber());
            // The source bill id is parsed from its string form, so a non-numeric id throws
            // NumberFormatException.
            voucher.setSourceBillId(Long.parseLong(billContext.getSrcBillId().toString()));
            Object billNo = billNoHandle.GetVchFldValue(props, row, null);
            // A missing bill number stays null instead of becoming the text "null".
            voucher.setSourceBillNo(billNo == null ? null : billNo.toString());
            voucher.setTemplateId(taskContext.getTemplate().getId());
            voucher.setIssubmit(taskContext.getTemplate().isSubmit());
        };
    }

    /** 凭证字 */
    public SetHeadValueHandle getVchTypeHandle() {
        return (billContext, billResult, group, voucher, props, row) -> voucher.setVchTypeId(taskContext.getTemplate().getVchType());
    }

    /** 凭证摘要 */
    public SetHeadValueHandle getVchDescriptionSetHandle() {
        return (billContext, billResult, group, voucher, props, row) -> {
            // The same text fills both description fields.
            String description = descriptionHandle.GetVchFldValue(props, row, null);
            voucher.setDescription(description);
            voucher.setVdescription(description);
        };
    }

    /** 记账日期、业务日期取模板的日期字段（未设置时为当天），期间为账簿期间类型下包含记账日期的期间 */
    public SetHeadValueHandle getVchDateHandle() {
        return (billContext, billResult, group, voucher, props, row) -> {
            Object value = dateHandle == null ? null : dateHandle.GetVchFldValue(props, row, null);
            // Any value that is not a Date, null included, is replaced by the current time; the
            // booked date and the business date are always equal.
            Date date = value instanceof Date ? (Date) value : TimeServiceHelper.now();
            voucher.setBookedDate(date);
            voucher.setBizDate(date);
            Period period = BaseDataLoader.loadPeriodByDate(taskContext.getBuildVchContext(), taskContext.getBookInfo().getPeriodTypeId(), date);
            // When no period of the book's period type contains the date, the period id is 0.
            voucher.setPeriodId(period == null ? 0L : period.getId());
        };
    }

    /** 附件数：源单没有附件时为 0，关联单据的附件数由调用方追加 */
    public SetHeadValueHandle getAttachmentHandle() {
        return (billContext, billResult, group, voucher, props, row) -> voucher.setAttachment(0);
    }

    /** 制单人、修改人为当前用户 */
    public SetHeadValueHandle getCreatorSetHandle() {
        return (billContext, billResult, group, voucher, props, row) -> {
            // One user id and one timestamp are read, so creator and modifier, and create and
            // modify times, are identical.
            long userId = RequestContext.get().getCurrUserId();
            voucher.setCreatorId(userId);
            voucher.setModifierId(userId);
            Date now = TimeServiceHelper.now();
            voucher.setCreateTime(now);
            voucher.setModifyTime(now);
        };
    }

    /** 凭证头扩展字段 */
    public SetHeadValueHandle getSetHeaderExpandValueHandle() {
        return (billContext, billResult, group, voucher, props, row) -> {
            for (Map.Entry<String, FormulaGetHandle<Object>> e : headExtFieldHandles.entrySet()) {
                // Values go into the voucher's expand-field map under the template field name,
                // null results included.
                voucher.getExpandFieldValue().put(e.getKey(), e.getValue().GetVchFldValue(props, row, null));
            }
        };
    }

    public AccountSetHandle getAccountSetHandle() {
        return accountSetHandle;
    }
}
