/*
 * Pairs one source bill id with the task context it belongs to. Both fields stay null until their
 * setters are called.
 */
package kd.fi.ai.mservice.builder.context;

import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;

public class SingleBillContext implements ISingleBillContext {
    private ISingleTaskContext taskContext;
    /**
     * The bill id is kept as an untyped Object, so callers must know whether it holds a Long, a
     * String or another key type.
     */
    private Object srcBillId;

    public void setTaskContext(ISingleTaskContext taskContext) { this.taskContext = taskContext; }
    public ISingleTaskContext getTaskContext() { return taskContext; }
    public void setSrcBillId(Object srcBillId) { this.srcBillId = srcBillId; }
    public Object getSrcBillId() { return srcBillId; }
}
