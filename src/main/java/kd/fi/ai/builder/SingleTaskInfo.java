/*
 * Immutable description of one queued task: its id, book id, source entity number and bill ids.
 */
package kd.fi.ai.builder;

import java.util.Collection;

/**
 * 一个生成任务：一个凭证模板、一个账簿下的一批源单
 */
public class SingleTaskInfo {
    private final String taskId;
    private final long bookId;
    private final String entityNumber;
    private final Collection<Object> srcBillIds;

    public SingleTaskInfo(String taskId, long bookId, String entityNumber, Collection<Object> srcBillIds) {
        this.taskId = taskId;
        this.bookId = bookId;
        this.entityNumber = entityNumber;
        // The collection is stored as passed, not copied, so later changes the caller makes to it
        // show through getSrcBillIds.
        this.srcBillIds = srcBillIds;
    }

    public String getTaskId() {
        return taskId;
    }

    public long getBookId() {
        return bookId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Collection<Object> getSrcBillIds() {
        return srcBillIds;
    }
}
