/*
 * Context for one template applied to one book and its source bills.
 */
package kd.fi.ai.builder;

import kd.fi.ai.VCHTemplate;

/**
 * 单模板单账簿的处理上下文
 */
public interface ISingleTemplateContext {
    AcctBookInfo getBook();

    SourceBillInfo getSourceBill();

    VCHTemplate getVchTemplate();
}
