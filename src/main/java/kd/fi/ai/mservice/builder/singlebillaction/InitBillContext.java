/*
 * Finds this bill's rows in the selected source entity of the task's main entity type. It stores
 * the first row and that entity's field properties on the bill result.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;

/**
 * 初始化单据上下文：单据头的数据行及字段，供选择业务分组、填写凭证头使用
 */
public class InitBillContext extends AbstractSingleBillAction {

    public InitBillContext(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        // Requires a selected entity stored under the main entity type's name.
        SelectedSourceEntity billEntity = taskResult.getSelectedEntities().get(taskContext.getSrcEntityType().getName());
        List<DynamicObject> rows = billEntity.getSourceRows().get(billContext.getSrcBillId());
        // No rows stops both business and general-ledger voucher building for the bill, so every
        // later bill step is skipped.
        if (rows == null || rows.isEmpty()) {
            billResult.setSkipBuildBizVch(true);
            billResult.setSkipBuildGLVch(true);
            WriteReportDetail(VoucherCheckItem.Bill, VoucherErrLevel.Error,
                    ResManager.loadKDString("没有取到单据数据。", "InitBillContext_0", "fi-ai-mservice"));
            return;
        }
        billResult.setFirstRow(rows.get(0));
        billResult.setFirstRowProps(billEntity.getFldProperties());
    }
}
