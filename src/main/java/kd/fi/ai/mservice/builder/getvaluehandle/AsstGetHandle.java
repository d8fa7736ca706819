/*
 * Reads an entry's accounting dimensions, resolving each key as a dimension type through
 * BaseDataLoader.loadAsstactType with the run-wide context. It also stores a mapping date set by
 * SetFlexMappingData.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Date;
import java.util.Map;

import kd.fi.ai.AsstactType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 分录核算维度取值（维度类型 bd_asstacttype）
 */
public class AsstGetHandle extends AbstractAcctItemGetHandle {
    private Date flexMappingDate;

    public AsstGetHandle(ISingleTaskContext taskContext, Map<String, String> itemFormulas) {
        super(taskContext, itemFormulas);
    }

    @Override
    protected AsstactType loadItemType(String itemKey) {
        // The item key itself is the lookup key, and the supplier passed along simply returns that
        // same key.
        return BaseDataLoader.loadAsstactType(taskContext.getBuildVchContext(), itemKey, () -> itemKey);
    }

    /**
     * 映射取值所用的日期（记账日期）
     */
    public void SetFlexMappingData(Date date) {
        this.flexMappingDate = date;
    }
}
