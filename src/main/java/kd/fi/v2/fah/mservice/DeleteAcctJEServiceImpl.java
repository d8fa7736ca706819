/*
 * Deletes accounting journal-entry data for bills of one type, driven by a
 * FahDeleteAcctJERequestTask built from the bill type and IDs. Bills the task reports as not
 * pushed to events have their XLA data removed and their source bills' event status written back
 * to NEW. The task's collected errors are then returned as a JSON array string, or null when there
 * are none.
 */
package kd.fi.v2.fah.mservice;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.ext.fi.ai.v2.fah.FahVoucherWriteBackSqlExecutor;
import kd.fi.ai.service.IDeleteAcctJEService;
import kd.fi.v2.fah.voucher.delete.FahDeleteAcctJERequestTask;
import kd.fi.v2.fah.voucher.delete.VoucherOperationSubsequentProcess;

import org.jetbrains.annotations.NotNull;

/**
 * 批删凭证
 */
public class DeleteAcctJEServiceImpl implements IDeleteAcctJEService {

    @Override
    public String deleteAcctJE(String billType, Set<Long> billIds, String paramsJson) {
        // 构造任务
        FahDeleteAcctJERequestTask requestTask = new FahDeleteAcctJERequestTask(billType, billIds);

        // 未生成事件的单据：删除XLA单据并回写状态
        Set<Long> notPushXlaId = requestTask.getNotPushXlaId();
        // When the set is empty nothing is deleted or written back, and only the task's error info
        // is reported.
        if (!notPushXlaId.isEmpty()){
            Set<Long> notPushEvtIds = requestTask.getNotPushEvtId();
            // 1.删除XLA单据
            VoucherOperationSubsequentProcess.deleteXlaSSP(notPushXlaId, notPushEvtIds);
            // 2.执行回写操作:更新原始单据事件状态为未生成
            FahVoucherWriteBackSqlExecutor fahVoucherWriteBackSqlExecutor = getWriteBackSqlExecutor(requestTask);
            // The status is reset only after deleteXlaSSP returns; if that call throws, this
            // write-back does not run.
            fahVoucherWriteBackSqlExecutor.execute("deleteXlaService", FahVoucherWriteBackSqlExecutor.FahBillEvtStatusBaseDataEnum.NEW, requestTask.getNotPushSrcBillId());
        }

        // 构造返回参数：返回全部异常和报错
        List<OperateErrorInfo> operateError = requestTask.buildErrorInfo();
        // A null error list is treated the same as an empty one.
        if (operateError != null && !operateError.isEmpty()) {
            return JSON.toJSONString(operateError);
        }
        // Null, not an empty JSON array, tells the caller there were no errors.
        return null;
    }

    /**
     * Creates a new write-back executor for the task's bill type on every call.
     */
    @NotNull
    public FahVoucherWriteBackSqlExecutor getWriteBackSqlExecutor(FahDeleteAcctJERequestTask requestTask) {
        return new FahVoucherWriteBackSqlExecutor(requestTask.getBillType());
    }
}
