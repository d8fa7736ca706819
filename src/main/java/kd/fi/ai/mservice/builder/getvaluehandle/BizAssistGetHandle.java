/*
 * Reads an entry's business information dimensions, resolving each key as a business dimension
 * type by numeric id.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Map;

import kd.fi.ai.AsstactType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 分录业务信息维度取值（业务凭证）
 */
public class BizAssistGetHandle extends AbstractAcctItemGetHandle {

    public BizAssistGetHandle(ISingleTaskContext taskContext, Map<String, String> itemFormulas) {
        super(taskContext, itemFormulas);
    }

    @Override
    protected AsstactType loadItemType(String itemKey) {
        // The key must be decimal text, for example "1234" becomes 1234L. Any other key makes
        // Long.valueOf throw NumberFormatException during Compile.
        return BaseDataLoader.loadBizAsstactType(taskContext.getBuildVchContext(), Long.valueOf(itemKey));
    }
}
