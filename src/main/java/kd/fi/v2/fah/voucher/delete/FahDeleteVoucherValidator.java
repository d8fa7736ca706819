/*
 * Checks, before vouchers are deleted, that each bill in a deletion request may lose its voucher,
 * and returns one error entry per rejected bill. A bill is rejected for a missing event-library
 * license, when other bills on the same voucher were not selected, or when a reversal voucher
 * exists for it. License failures are removed from the task at once, so the voucher checks see
 * only the remaining bills. Voucher data is read in batches through the DAO, which also fills the
 * task's reversed-bill set and voucher list.
 */
package kd.fi.v2.fah.voucher.delete;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.v2.fah.dao.query.voucher.FahVoucherDao;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;

/**
 * 验证
 */
public class FahDeleteVoucherValidator {
    /**
     * Log for class
     */
    private static final Log logger = LogFactory.getLog(FahDeleteVoucherValidator.class);
    /**
     * 2.0的删除校验
     *
     * @param requestTask
     */
    public static List<OperateErrorInfo> newFahVoucherValidate(FahDeleteVoucherRequestTask requestTask) {
        List<OperateErrorInfo> result = new ArrayList<>(8);
        //判断会计事件库许可
        if (!requestTask.getBillIds_event().isEmpty() && !LicenseServiceHelper.getLicenseModules().contains("2FMS=8GUFGGN")) {
            for (Long id : requestTask.getBillIds_event().stream().distinct().collect(Collectors.toList())) {
                String errorMessage = ResManager.loadKDString("没有“财务+供应链+制造分组”中“会计事件库”应用许可，请联系管理员。",
                        "FahDeleteVoucherValidator_2", "fi-ai-mservice");
                result.add(genErrorInfo(errorMessage, id));
            }
            // result holds only license errors at this point, so only those bills are dropped from
            // the task before the voucher checks.
            requestTask.removeErrorBillIds_event(result);
        }
        // 1. 存在删除的单据只上了一半
        List<Long> notCompleteBillIds = new ArrayList<>();
        // 2. 存在已经生成的冲销凭证的数据
        List<Long> hasReverseBills = new ArrayList<>();
        // Maps a bill id to how many bills on its voucher were not selected.
        Map<Long, Integer> billCountMap = new HashMap<>();
        // Event bills are checked per source bill type, using the grouping rebuilt after any
        // license removals.
        if ("ai_event".equals(requestTask.getBillType())) {
            for (Map.Entry<String, List<Long>> billTypeGroup : requestTask.getBillTypeGroups().entrySet()) {
                List<Long> subIdList = billTypeGroup.getValue();
                String billType = billTypeGroup.getKey();
                getBuildVchedBillInfo(subIdList, billType, notCompleteBillIds, billCountMap, hasReverseBills, requestTask.getNot_pushVoucher(), requestTask.getReversedBillIdSet());
            }
        } else {
            getBuildVchedBillInfo(new ArrayList<>(requestTask.getBillIds()), requestTask.getBillType(), notCompleteBillIds, billCountMap, hasReverseBills, requestTask.getNot_pushVoucher(), requestTask.getReversedBillIdSet());
        }
        logger.info("--FAH--newFahVoucherValidate-----requestTask.getBillIds():{};requestTask.getBillType():{};notCompleteBillIds:{};hasReverseBills:{}",
                requestTask.getBillIds(), requestTask.getBillType(), notCompleteBillIds, hasReverseBills);
        logger.info("--FAH--newFahVoucherValidate-----billCountMap:{}", billCountMap);
        buildErrorMsg(requestTask, result, notCompleteBillIds, billCountMap, hasReverseBills);
        return result;
    }

    public static void buildErrorMsg(FahDeleteVoucherRequestTask requestTask, List<OperateErrorInfo> result, List<Long> notCompleteBillIds, Map<Long, Integer> billCountMap, List<Long> hasReverseBills) {
        // The unselected-bills error takes precedence, so a bill gets at most one error here.
        for (Long id : requestTask.getBillIds()) {
            if (notCompleteBillIds.contains(id)) {
                String errorMessage = String.format(ResManager.loadKDString("单据“%1$s”删除凭证失败：请勾选待删除凭证对应的所有单据，未勾选单据%2$d张。",
                        "FahDeleteVoucherValidator_0", "fi-ai-mservice"),
                        requestTask.getBillIdAndNumberMap().get(id),
                        billCountMap.get(id));
                result.add(genErrorInfo(errorMessage, id));
            } else if (hasReverseBills.contains(id)) {
                String errorMessage = String.format(ResManager.loadKDString("单据“%1$s”删除凭证失败：单据已生成冲销凭证，仅支持冲销，不允许删除凭证。",
                        "FahDeleteVoucherValidator_1", "fi-ai-mservice"),
                        requestTask.getBillIdAndNumberMap().get(id));
                result.add(genErrorInfo(errorMessage, id));
            }
        }
    }

    private static OperateErrorInfo genErrorInfo(String errorMessage, Long billPkId) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setLevel(ErrorLevel.Error);
        errorInfo.setMessage(errorMessage);
        errorInfo.setPkValue(billPkId);
        errorInfo.setTitle(ResManager.loadKDString("删除凭证", "FahDeleteVoucherValidator_3", "fi-ai-mservice"));
        return errorInfo;
    }

    /**
     * 获取被已生成凭证的单据
     */
    private static void getBuildVchedBillInfo(List<Long> billPks, String billType, List<Long> notCompleteBillIds, Map<Long, Integer> billCountMap, List<Long> hasReverseBills, List<Long> not_pushVoucherId, Set<Long> reversedBillIdSet) {
        if (billPks.isEmpty()) {
            return;
        }
        // The batch size for the voucher queries comes from a tunable setting named
        // "delete-vch-bill".
        int sqlExecuteBatchSize = FahOptimizeControlPanel.getSqlExecuteBatchSize("delete-vch-bill");
        Set<Long> newBills = new HashSet<>(billPks);

        List<List<Long>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(new ArrayList<>(newBills), sqlExecuteBatchSize);
        Map<Long, Set<Long>> vchIdAndBillIds = new HashMap<>();

        for (List<Long> batch : splitbatch) {
            FahVoucherDao.getVoucherInfo(billType, batch, vchIdAndBillIds, hasReverseBills, not_pushVoucherId, reversedBillIdSet);
        }
        logger.info("--FAH--getBuildVchedBillInfo--vchIdAndBillIds:{}", vchIdAndBillIds);
        // fBillIds: 一个凭证中的单据
        hasReverseBills.forEach(newBills::remove);

        vchIdAndBillIds.forEach((vchId, fBillIds) -> {
            // Example: voucher V holds bills {1,2,3} and {1,2} is selected: selectedBillIds is
            // {1,2}, unselectedCount is 3-2=1, both bills are marked incomplete with count 1.
            if (!newBills.containsAll(fBillIds)) {
                List<Long> selectedBillIds = new ArrayList<>(newBills);
                selectedBillIds.retainAll(fBillIds);
                int unselectedCount = fBillIds.size() - selectedBillIds.size();
                notCompleteBillIds.addAll(selectedBillIds);
                selectedBillIds.forEach(billId -> {
                    // A bill on several incomplete vouchers keeps the count of the last voucher
                    // processed, and it is added to notCompleteBillIds once per voucher.
                    billCountMap.put(billId, unselectedCount);
                });
                // vchId is a Long, so List.remove(Object) removes the voucher by value, not by
                // index.
                not_pushVoucherId.remove(vchId);
            }
        });
    }
}
