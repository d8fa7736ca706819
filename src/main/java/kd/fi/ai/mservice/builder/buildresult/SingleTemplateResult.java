/*
 * Collects, for one template and book, the query filters with a text alias, the ids of historical
 * business vouchers and the source bill ids; the lists are final and filled through their getters.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 单模板单账簿的处理结果：源单取数条件及其说明、待追加的历史业务凭证、源单id
 */
public class SingleTemplateResult {
    private final List<QFilter> qFilters = new ArrayList<>();
    /**
     * Starts as empty text rather than null, so callers can append to it directly.
     */
    private String qFiltersAlias = "";
    private final List<Long> histBizVoucherIds = new ArrayList<>();
    private final List<Object> srcBillIds = new ArrayList<>();

    public List<QFilter> getQFilters() { return qFilters; }
    public String getqFiltersAlias() { return qFiltersAlias; }
    public void setqFiltersAlias(String qFiltersAlias) { this.qFiltersAlias = qFiltersAlias; }
    public List<Long> getHistBizVoucherIds() { return histBizVoucherIds; }
    public List<Object> getSrcBillIds() { return srcBillIds; }
}
