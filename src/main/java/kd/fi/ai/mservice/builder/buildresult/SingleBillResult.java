/*
 * Carries the state gathered while one source bill is processed: the task it belongs to, the
 * bill's first row and its properties, flags, the template-group compiler, and the new and
 * historical business vouchers. Everything is set through plain setters except the tracker map.
 * That map is created with the object and filled in place through its getter.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.DapTracker;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

/**
 * 单张源单的处理结果
 */
public class SingleBillResult {
    private SingleTaskResult taskResult;
    private DynamicObject firstRow;
    private Map<String, DynamicProperty> firstRowProps;
    /**
     * These are separate flags, one per voucher kind, and both start false.
     */
    private boolean skipBuildBizVch;
    private boolean skipBuildGLVch;
    private boolean exStatus;
    private TplGroupCompiler tplGroupCompiler;
    /**
     * A bill result can hold a newly built and a previously saved business voucher at the same
     * time; both start null.
     */
    private BizVoucher newBizVoucher;
    private BizVoucher histBizVoucher;
    /**
     * Final and created empty, so every bill result has its own map rather than sharing one.
     */
    private final Map<Long, DapTracker> dapTrackers = new HashMap<>();

    public SingleTaskResult getTaskResult() { return taskResult; }
    public void setTaskResult(SingleTaskResult taskResult) { this.taskResult = taskResult; }
    public DynamicObject getFirstRow() { return firstRow; }
    public void setFirstRow(DynamicObject firstRow) { this.firstRow = firstRow; }
    public Map<String, DynamicProperty> getFirstRowProps() { return firstRowProps; }
    public void setFirstRowProps(Map<String, DynamicProperty> firstRowProps) { this.firstRowProps = firstRowProps; }
    public boolean isSkipBuildBizVch() { return skipBuildBizVch; }
    public void setSkipBuildBizVch(boolean skipBuildBizVch) { this.skipBuildBizVch = skipBuildBizVch; }
    public boolean isSkipBuildGLVch() { return skipBuildGLVch; }
    public void setSkipBuildGLVch(boolean skipBuildGLVch) { this.skipBuildGLVch = skipBuildGLVch; }
    public boolean isExStatus() { return exStatus; }
    public void setExStatus(boolean exStatus) { this.exStatus = exStatus; }
    public TplGroupCompiler getTplGroupCompiler() { return tplGroupCompiler; }
    public void setTplGroupCompiler(TplGroupCompiler tplGroupCompiler) { this.tplGroupCompiler = tplGroupCompiler; }
    public BizVoucher getNewBizVoucher() { return newBizVoucher; }
    public void setNewBizVoucher(BizVoucher newBizVoucher) { this.newBizVoucher = newBizVoucher; }
    public BizVoucher getHistBizVoucher() { return histBizVoucher; }
    public void setHistBizVoucher(BizVoucher histBizVoucher) { this.histBizVoucher = histBizVoucher; }
    public Map<Long, DapTracker> getDapTrackers() { return dapTrackers; }
}
