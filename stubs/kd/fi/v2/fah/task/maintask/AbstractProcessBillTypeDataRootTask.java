/*
 * Stand-in, not the product's engine: the event, subledger (XLA) and GL processing engine behind
 * this root task is absent from the project and nothing in it describes its rules. This plain
 * stand-in only records each bill of the request as processed, through the project's own
 * write-back class, and reports the request's status changes to the listener it is given.
 */
package kd.fi.v2.fah.task.maintask;

import java.util.Collection;
import java.util.concurrent.Callable;

import kd.fi.v2.fah.constant.enums.event.FahBillEvtStatusBaseDataEnum;
import kd.fi.v2.fah.task.common.ITaskStatusChangeListener;
import kd.fi.v2.fah.task.enums.FahTaskGrpTypeEnum;
import kd.fi.v2.fah.task.params.input.ProcessBillDataRootTaskInputParam;
import kd.fi.v2.fah.util.EventGenTaskUtils;
import kd.fi.v2.fah.util.FahWriteBackSqlExecutor;

public class AbstractProcessBillTypeDataRootTask implements Callable<Object> {

    private final ProcessBillDataRootTaskInputParam inputParam;
    private final ITaskStatusChangeListener listener;

    public AbstractProcessBillTypeDataRootTask(ProcessBillDataRootTaskInputParam inputParam, ITaskStatusChangeListener listener) {
        this.inputParam = inputParam;
        this.listener = listener;
    }

    @Override
    public Object call() {
        Long requestId = inputParam.getRequestId();
        Collection<Long> billIds = inputParam.getSrcIds();
        listener.onStatusChanged(requestId, EventGenTaskUtils.STATUS_RUNNING);
        try {
            FahWriteBackSqlExecutor writeBack = new FahWriteBackSqlExecutor(inputParam.getSingleBillType());
            writeBack.execute("buildXLAAndGL", FahBillEvtStatusBaseDataEnum.PROCESS, billIds);
            writeBack.execute("buildXLAAndGL", processedStatus(inputParam.getExecuteTaskGrp()), billIds);
        } catch (RuntimeException e) {
            listener.onStatusChanged(requestId, EventGenTaskUtils.STATUS_FAILED);
            throw e;
        }
        listener.onStatusChanged(requestId, EventGenTaskUtils.STATUS_FINISHED);
        return null;
    }

    /**
     * The furthest task group requested decides what the bill counts as: GL, then XLA, then event.
     */
    private static FahBillEvtStatusBaseDataEnum processedStatus(FahTaskGrpTypeEnum[][] taskGrps) {
        FahBillEvtStatusBaseDataEnum status = FahBillEvtStatusBaseDataEnum.EVENT;
        if (taskGrps == null) {
            return status;
        }
        for (FahTaskGrpTypeEnum[] stage : taskGrps) {
            for (FahTaskGrpTypeEnum grp : stage) {
                if (grp == FahTaskGrpTypeEnum.GL) {
                    return FahBillEvtStatusBaseDataEnum.VOUCHER;
                }
                if (grp == FahTaskGrpTypeEnum.XLA) {
                    status = FahBillEvtStatusBaseDataEnum.XLA;
                }
            }
        }
        return status;
    }
}
