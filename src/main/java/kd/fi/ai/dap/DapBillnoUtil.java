/*
 * Numbers vouchers in place: each voucher is turned into a DynamicObject, the code rule for the
 * given entity and the voucher's org is looked up, and the number that rule yields is set on the
 * voucher.
 */
package kd.fi.ai.dap;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;

/**
 * 凭证编号：按凭证实体的编码规则申请编号，没有编码规则时编号为凭证id
 */
public class DapBillnoUtil {

    /** 业务凭证编号 */
    public static void SetGLVoucherBillNo(List<IVoucher<?>> vouchers, ISingleTaskContext taskContext) {
        // Fixes the entity to ai_bizvoucher for business vouchers.
        setGLVoucherBillNo("ai_bizvoucher", vouchers, taskContext);
    }

    /** 按实体（总账凭证为编码规则实体）的编码规则为凭证编号 */
    public static void setGLVoucherBillNo(String entity, List<? extends IVoucher<?>> vouchers, ISingleTaskContext taskContext) {
        for (IVoucher<?> voucher : vouchers) {
            DynamicObject data = voucher.toDynamicObjectVoucher(taskContext);
            // The org id is passed as text, so org 100 becomes "100".
            CodeRuleInfo rule = CodeRuleServiceHelper.getCodeRule(entity, data, String.valueOf(voucher.getOrgId()));
            String number = CodeRuleServiceHelper.getNumber(rule, data);
            // A null number falls back to the voucher id as text, so id 42 becomes "42".
            voucher.setNumber(number == null ? String.valueOf(voucher.getId()) : number);
        }
    }
}
