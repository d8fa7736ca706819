/*
 * Functional interface for filling a group of business-voucher header fields, so it can be given
 * as a lambda. It receives the bill context and result, the group compiler, the header and one
 * source row with its field properties.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

/**
 * 按单据首行填写业务凭证头的一组字段
 */
@FunctionalInterface
public interface SetHeadValueHandle {
    void SetHeadFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler,
                           BizVoucher voucherHeader, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow);
}
