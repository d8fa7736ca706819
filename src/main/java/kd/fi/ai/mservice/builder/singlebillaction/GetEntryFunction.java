/*
 * Passes every source row of this bill to matchFunction on six formula handles of each compiled
 * template entry in the bill's group. The six are original and local amount, currency, rate,
 * quantity and price.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;

/**
 * 登记本单所选业务分组各分录公式中可批量执行的函数调用，由任务统一批量执行
 */
public class GetEntryFunction extends AbstractSingleBillAction {

    public GetEntryFunction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        for (TplEntryCompiler entry : billResult.getTplGroupCompiler().getTplEntryCompilers()) {
            // Unlike BuildVoucherEntry, entries are not filtered by enabled state, skip rules or
            // the entry filter. Rows that later produce no voucher entry are therefore still
            // passed.
            if (entry.isCompileError()) {
                continue;
            }
            SelectedSourceEntity selected = taskResult.getSelectedEntities().get(entry.getSourceEntityKey(entry, taskContext.getTemplate()));
            List<DynamicObject> rows = selected == null ? null : selected.getSourceRows().get(billContext.getSrcBillId());
            if (rows == null) {
                continue;
            }
            for (DynamicObject row : rows) {
                // Description, cash flow and extension handles are not part of this list.
                for (FormulaGetHandle<?> handle : new FormulaGetHandle<?>[]{entry.getOriAmountGetHandle(), entry.getLocalAmountGetHandle(),
                        entry.getCurrencyGetHandle(), entry.getRateGetHandle(), entry.getQtyGetHandle(), entry.getPriceGetHandle()}) {
                    handle.matchFunction(selected.getFldProperties(), row);
                }
            }
        }
    }
}
