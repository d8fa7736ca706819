/*
 * Context for one source bill, linked back to its task context and holding that bill's id.
 */
package kd.fi.ai.builder;

public interface ISingleBillContext {
    void setTaskContext(ISingleTaskContext taskContext);

    ISingleTaskContext getTaskContext();

    void setSrcBillId(Object srcBillId);

    Object getSrcBillId();
}
