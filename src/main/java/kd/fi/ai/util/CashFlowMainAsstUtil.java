/*
 * Fills the assist dimensions of a main cash flow item on one business voucher entry, using the
 * entry's own flex data. It reads the flex fields the item's assist entries name, copies each one
 * the entry has a value for, and stores the result as the entry's main group flex data.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;

/**
 * 由分录的科目核算维度带出现金流量主表项目要求的核算维度
 */
public class CashFlowMainAsstUtil {
    private final BizVoucherEntry row;
    private final long maincfitemID;
    private final ISingleTaskContext taskContext;

    public CashFlowMainAsstUtil(BizVoucherEntry row, long maincfitemID, ISingleTaskContext taskContext) {
        this.row = row;
        this.maincfitemID = maincfitemID;
        this.taskContext = taskContext;
    }

    /**
     * 现金流量项目的各核算维度取分录同一维度的值；没有可带出的值时不设置
     */
    public void getMainAsstFromAcctAsst() {
        // The FlexData objects are inner instances bound to this holder, hence data.new below.
        FlexEntireData data = new FlexEntireData();
        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
        QFilter filter = new QFilter("id", "=", maincfitemID);
        for (DynamicObject item : QueryServiceHelper.query("bd_cashflowitem", "asstentry.asstactitem.flexfield", filter.toArray())) {
            String flexField = item.getString("asstentry.asstactitem.flexfield");
            // Assist rows with no flex field are skipped.
            if (flexField == null) {
                continue;
            }
            // For example, if the item names fields A and B and the entry has a value only for A,
            // only A is copied.
            Object value = row.getFlexData().get(flexField);
            if (value != null) {
                flexDatas.add(data.new FlexData(FlexEntityMetaUtils.getFlexProperty(flexField), value));
            }
        }
        // When nothing is copied, the entry's existing main group flex data is left untouched.
        if (!flexDatas.isEmpty()) {
            data.setFlexDatas(flexDatas);
            row.setMainGrpFlexData(data);
        }
    }
}
