/*
 * Resolves the item type of an entry's illustrative dimension by asking InvokeBdCodeServiceImpl
 * with the task's build-voucher context and the item key; the value flow itself comes from
 * AbstractAcctItemGetHandle.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Map;

import kd.fi.ai.AsstactType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.service.InvokeBdCodeServiceImpl;

/**
 * 分录说明性维度取值
 */
public class IllusAsstGetHandle extends AbstractAcctItemGetHandle {

    public IllusAsstGetHandle(ISingleTaskContext taskContext, Map<String, String> itemFormulas) {
        super(taskContext, itemFormulas);
    }

    @Override
    protected AsstactType loadItemType(String itemKey) {
        return InvokeBdCodeServiceImpl.loadIllusAsstactType(taskContext.getBuildVchContext(), itemKey, () -> itemKey);
    }
}
