/*
 * Registers a new bill-processing request in one transaction. It writes the request task row and
 * one row linking the request to the bill type. When source bill ids are given, it also writes one
 * batch with an entry for each distinct bill. The listener is then told the request is submitted,
 * and the new request id is returned. A request id already present in the parameters skips all of
 * this and is returned unchanged.
 */
package kd.fi.v2.fah.task.maintask;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.task.common.ITaskStatusChangeListener;
import kd.fi.v2.fah.task.params.input.SubmitProcessBillDataRequestTaskInputParam;
import kd.fi.v2.fah.task.result.FahSimpleTaskResult;
import kd.fi.v2.fah.util.EventGenTaskUtils;

/**
 * 提交单据处理请求：登记请求任务、单据类型及单据批次，返回请求ID。参数已带请求ID时沿用该请求，不再登记。
 */
public class SubmitProcessBillDataRequestTask implements Callable<FahSimpleTaskResult> {

    /** 请求任务类型：生成事件、子分类账及总账 */
    public static final String TASK_TYPE = "1";
    private static final String FAH_REQUEST_TASK = "fah_request_task";
    private static final String sql_t_fah_request_task = "insert into t_fah_request_task(fid, fTaskNo, fTaskType, fQueryStartDate, fQueryEndDate, fRequestBillCnt, fCreateTime, fCreatorid) values(?,?,?,?,?,?,?,?)";
    private static final String sql_t_fah_request_task_bill = "insert into t_fah_request_task_bill (fpkid,fid,fbasedataid) values(?,?,?)";
    private static final String sql_t_fah_task_batch = "insert into t_fah_task_batch(fid,frequestid,fseqno,fbilltype,freccnt,fstatus) values(?,?,?,?,?,?)";
    private static final String sql_t_fah_task_batch_en = "insert into t_fah_task_batch_en(fid,fentryid,fseqno,fsrcbillid) values(?,?,?,?)";

    private final SubmitProcessBillDataRequestTaskInputParam inputParam;
    private final ITaskStatusChangeListener listener;

    public SubmitProcessBillDataRequestTask(SubmitProcessBillDataRequestTaskInputParam inputParam, ITaskStatusChangeListener listener) {
        this.inputParam = inputParam;
        this.listener = listener;
    }

    public String getTaskType() {
        return TASK_TYPE;
    }

    @Override
    public FahSimpleTaskResult call() {
        // An existing request id means nothing is written and the listener is not called.
        if (inputParam.getRequestId() != null) {
            return new FahSimpleTaskResult(inputParam.getRequestId());
        }
        // LinkedHashSet drops repeated ids while keeping their order, so the counts and sequence
        // numbers cover distinct bills only; a null list means there are no bills.
        Set<Long> billIds = inputParam.getSrcIds() == null ? new LinkedHashSet<>() : new LinkedHashSet<>(inputParam.getSrcIds());
        String billType = inputParam.getSingleBillType();
        // Without a date range, both query dates become the current time.
        Date[] dateRange = inputParam.getQueryDateRange();
        Date now = new Date();
        // The request id is taken before the transaction so that every insert can use it and it
        // can be returned.
        long requestId = DB.genLongId("t_fah_request_task");
        DynamicObject requestTask = BusinessDataServiceHelper.newDynamicObject(FAH_REQUEST_TASK);
        try (TXHandle handle = TX.required()) {
            // The task number comes from the code rule of fah_request_task, evaluated on a fresh
            // empty object.
            DB.execute(FAHCommonConstant.AI, sql_t_fah_request_task, new Object[]{requestId,
                    CodeRuleServiceHelper.getNumber(CodeRuleServiceHelper.getCodeRule(FAH_REQUEST_TASK, requestTask, null), requestTask),
                    TASK_TYPE, dateRange == null ? now : dateRange[0], dateRange == null ? now : dateRange[1],
                    billIds.size(), now, UserServiceHelper.getCurrentUserId()});
            // The bill type is stored as the linked base-data id of the request.
            DB.execute(FAHCommonConstant.AI, sql_t_fah_request_task_bill, new Object[]{DB.genLongId("t_fah_request_task_bill"), requestId, billType});
            // With no bills, no batch is written and the request records a bill count of 0.
            if (!billIds.isEmpty()) {
                long batchId = DB.genLongId("t_fah_task_batch");
                // One entry id is reserved for each distinct bill.
                long[] entryIds = DB.genLongIds("t_fah_task_batch_en", billIds.size());
                List<Object[]> entries = new ArrayList<>(billIds.size());
                int index = 0;
                for (Long billId : billIds) {
                    // entryIds[index++] reads the old index and the next element sees the
                    // incremented one, so three bills get entryIds[0..2] with sequence numbers 1,
                    // 2 and 3.
                    entries.add(new Object[]{batchId, entryIds[index++], index, billId});
                }
                // All bills go into a single batch with sequence 1, the bill count and status '0'.
                DB.execute(FAHCommonConstant.AI, sql_t_fah_task_batch, new Object[]{batchId, requestId, 1, billType, billIds.size(), "0"});
                DB.executeBatch(FAHCommonConstant.AI, sql_t_fah_task_batch_en, entries);
            }
        }
        // The listener is notified only after the transaction block has closed.
        listener.onStatusChanged(requestId, EventGenTaskUtils.STATUS_SUBMITTED);
        return new FahSimpleTaskResult(requestId);
    }
}
