/*
 * Immutable result that carries only the id of the request a task worked on.
 */
package kd.fi.v2.fah.task.result;

/**
 * 任务结果：请求ID
 */
public class FahSimpleTaskResult {
    private final Long requestId;

    public FahSimpleTaskResult(Long requestId) {
        this.requestId = requestId;
    }

    public Long getRequestId() {
        return requestId;
    }
}
