/*
 * Deletes vouchers generated for bills of one type while keeping each bill's event status in step.
 * It creates the request task and its batch, marks the request busy, and validates the IDs. Bills
 * that pass validation are set to PROCESS, their vouchers are collected and deleted, and then each
 * bill is set to NEW, VOUCHER or REVERSED. Finally it records the task errors, clears the busy
 * mark, and returns all errors as JSON or null.
 */
package kd.fi.v2.fah.mservice;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.fi.ai.service.IDeleteVoucherService;
import kd.fi.v2.fah.constant.enums.event.FahBillEvtStatusBaseDataEnum;
import kd.fi.v2.fah.util.FahSystemBusyStatusService;
import kd.fi.v2.fah.util.FahWriteBackSqlExecutor;
import kd.fi.v2.fah.voucher.delete.FahDeleteVoucherRequestTask;
import kd.fi.v2.fah.voucher.delete.FahDeleteVoucherValidator;
import kd.fi.v2.fah.voucher.delete.NewVoucherUtils;

public class DeleteVoucherServiceImpl implements IDeleteVoucherService {

    @Override
    public String deleteVoucher(String billType, Set<Long> billIds, String paramsJson) {
        // 构造任务
        FahDeleteVoucherRequestTask requestTask = new FahDeleteVoucherRequestTask(billType, billIds);
        requestTask.genRequestTask();
        requestTask.genRequestTaskBatch();
        // Marks this request ID busy; delLockBusyStatus in the finally block removes the mark, so
        // all work in between runs under it.
        FahSystemBusyStatusService.addLockBusyStatus(requestTask.getRequestId());
        try {
            // 校验全部传入billId
            List<OperateErrorInfo> operationResult = FahDeleteVoucherValidator.newFahVoucherValidate(requestTask);
            // 事件状态回写为生成事件中
            FahWriteBackSqlExecutor fahVoucherWriteBackSqlExecutor = new FahWriteBackSqlExecutor(requestTask.getBillType());
            // The IDs come from removeErrorBillIds_event applied to the validation errors, so bills
            // that failed validation are not moved to PROCESS.
            fahVoucherWriteBackSqlExecutor.execute("deleteVoucherService", FahBillEvtStatusBaseDataEnum.PROCESS, requestTask.removeErrorBillIds_event(operationResult));
            NewVoucherUtils.voucherDeleteDataCollect(requestTask);
            // A voucher present in both maps is removed from the dap map, so deleteVoucherOperation
            // handles it only once, on the event side.
            if (!requestTask.getVoucherAndBillIdMap_event().isEmpty()) {
                // 已按事件处理的凭证不再按dap处理
                requestTask.getVoucherAndBillIdMap_event().keySet()
                    .forEach(id -> requestTask.getVoucherAndBillIdMap_dap().remove(id));
            }
            List<OperateErrorInfo> operateErrorInfos = NewVoucherUtils.deleteVoucherOperation(requestTask.getVoucherAndBillIdMap_dap(), requestTask.getVoucherAndBillIdMap_event(),
                requestTask.getNot_pushVoucher(), requestTask.getRequestId());
            // Validation and deletion errors share one list, which drives the NEW write-back below and
            // the final report.
            operationResult.addAll(operateErrorInfos);
            // 事件状态回写为新建
            fahVoucherWriteBackSqlExecutor.execute("deleteVoucherService", FahBillEvtStatusBaseDataEnum.NEW, requestTask.removeErrorBillIds_event(operationResult));
            // Each deletion error's pkValue is parsed as a long bill ID (a pkValue of 1001 becomes
            // 1001L) and that bill is set to VOUCHER; a non-numeric pkValue throws
            // NumberFormatException.
            fahVoucherWriteBackSqlExecutor.execute("deleteVoucherService", FahBillEvtStatusBaseDataEnum.VOUCHER,
                    operateErrorInfos.stream().map(info -> Long.parseLong(info.getPkValue().toString())).collect(Collectors.toList()));
            if (!requestTask.getReversedBillIdSet().isEmpty()) {
                fahVoucherWriteBackSqlExecutor.execute("deleteVoucherService", FahBillEvtStatusBaseDataEnum.REVERSED, requestTask.getReversedBillIdSet());
            }

            // The flag is true when the error count equals the number of input IDs, for example 3 IDs
            // and 3 errors.
            requestTask.genErrorTaskInfo(operationResult, operationResult.size() == billIds.size());

            // 构造返回参数：返回全部异常和报错
            if (operationResult.isEmpty()) {
                return null;
            }
            return JSON.toJSONString(operationResult);
        } finally {
            FahSystemBusyStatusService.delLockBusyStatus(requestTask.getRequestId());
        }
    }
}
