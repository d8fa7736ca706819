/*
 * Bundles the account book, source bill, voucher template and plug-in proxy used while processing
 * one template against one book. All four are fixed in the constructor and have no setters.
 * Arguments are stored exactly as given, including null.
 */
package kd.fi.ai.mservice.builder.context;

import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.ISingleTemplateContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.mservice.builder.plugin.VchPlugProxy;

/**
 * 单模板单账簿的处理上下文
 */
public class SingleTemplateContext implements ISingleTemplateContext {
    private final AcctBookInfo book;
    private final SourceBillInfo sourceBill;
    private final VCHTemplate vchTemplate;
    private final VchPlugProxy plugProxy;

    /**
     * No argument is checked. A null passed here surfaces only when a getter's result is used.
     */
    public SingleTemplateContext(AcctBookInfo book, SourceBillInfo sourceBill, VCHTemplate vchTemplate, VchPlugProxy plugProxy) {
        this.book = book;
        this.sourceBill = sourceBill;
        this.vchTemplate = vchTemplate;
        this.plugProxy = plugProxy;
    }

    public AcctBookInfo getBook() { return book; }
    public SourceBillInfo getSourceBill() { return sourceBill; }
    public VCHTemplate getVchTemplate() { return vchTemplate; }
    public VchPlugProxy getPlugProxy() { return plugProxy; }
}
