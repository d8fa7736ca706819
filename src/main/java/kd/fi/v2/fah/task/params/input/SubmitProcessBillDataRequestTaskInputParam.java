/*
 * Holds the inputs of a request to process bill data: a request id, one or several bill types,
 * source ids, per-operation parameters, task groups, organisation ids, a date range, a bill status
 * and two mode flags. Subclasses start from an existing instance through the protected copy
 * constructor. That constructor assigns references, so the collections, map and arrays are shared
 * between both objects, and a change made through either one shows in both.
 */
package kd.fi.v2.fah.task.params.input;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.fi.v2.fah.task.enums.FahTaskGrpTypeEnum;

/**
 * 提交单据处理请求的输入参数
 */
public class SubmitProcessBillDataRequestTaskInputParam {
    private Long requestId;
    private String singleBillType;
    private List<String> multiBillTypes;
    private Collection<Long> srcIds;
    private Map<String, String> srcOperationParamMap;
    /**
     * Two-dimensional, an array of task-group-type arrays; the setter and getter pass it through
     * unchanged.
     */
    private FahTaskGrpTypeEnum[][] executeTaskGrp;
    private Collection<?> orgIds;
    /**
     * The array is kept as given; nothing here checks its length or order.
     */
    private Date[] queryDateRange;
    private String billStatus;
    private boolean tempMode;
    private boolean previewMode;

    public SubmitProcessBillDataRequestTaskInputParam() {
    }

    /**
     * Each assignment copies a reference, not contents, and a null src throws NullPointerException
     * on the first field access.
     */
    protected SubmitProcessBillDataRequestTaskInputParam(SubmitProcessBillDataRequestTaskInputParam src) {
        this.requestId = src.requestId;
        this.singleBillType = src.singleBillType;
        this.multiBillTypes = src.multiBillTypes;
        this.srcIds = src.srcIds;
        this.srcOperationParamMap = src.srcOperationParamMap;
        this.executeTaskGrp = src.executeTaskGrp;
        this.orgIds = src.orgIds;
        this.queryDateRange = src.queryDateRange;
        this.billStatus = src.billStatus;
        this.tempMode = src.tempMode;
        this.previewMode = src.previewMode;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public String getSingleBillType() {
        return singleBillType;
    }

    public void setSingleBillType(String singleBillType) {
        this.singleBillType = singleBillType;
    }

    public void setMultiBillTypes(List<String> multiBillTypes) {
        this.multiBillTypes = multiBillTypes;
    }

    public Collection<Long> getSrcIds() {
        return srcIds;
    }

    public void setSrcIds(Collection<Long> srcIds) {
        this.srcIds = srcIds;
    }

    public Map<String, String> getSrcOperationParamMap() {
        return srcOperationParamMap;
    }

    public void setSrcOperationParamMap(Map<String, String> srcOperationParamMap) {
        this.srcOperationParamMap = srcOperationParamMap;
    }

    public FahTaskGrpTypeEnum[][] getExecuteTaskGrp() {
        return executeTaskGrp;
    }

    public void setExecuteTaskGrp(FahTaskGrpTypeEnum[][] executeTaskGrp) {
        this.executeTaskGrp = executeTaskGrp;
    }

    public void setOrgIds(Collection<?> orgIds) {
        this.orgIds = orgIds;
    }

    public Date[] getQueryDateRange() {
        return queryDateRange;
    }

    public void setQueryDateRange(Date[] queryDateRange) {
        this.queryDateRange = queryDateRange;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public void setTempMode(boolean tempMode) {
        this.tempMode = tempMode;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }
}
