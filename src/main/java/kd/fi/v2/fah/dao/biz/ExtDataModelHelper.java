/*
 * Looks up one business event record by id and returns its event class as the model id, together
 * with its source bill type. A blank or null bill type falls back to ai_event. The small immutable
 * holder carries the pair back to the caller.
 */
package kd.fi.v2.fah.dao.biz;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务事件（ai_event）的模型查询
 */
public class ExtDataModelHelper {

    /**
     * 业务事件的来源单据类型及模型（事件类别）id；来自数据模型、没有来源单据类型的事件返回 ai_event
     */
    public static ModelIdAndBillType queryModelIdAndBillType(Object eventBillId) {
        // The id is turned into a string before Long.valueOf, so a Long, an Integer or a numeric
        // String all parse; non-numeric text throws NumberFormatException.
        DynamicObject event = QueryServiceHelper.queryOne("ai_event", "srcbilltype,eventclass",
                new QFilter("id", "=", Long.valueOf(eventBillId + "")).toArray());
        String billType = event.getString("srcbilltype");
        if (billType == null || billType.trim().isEmpty()) {
            billType = "ai_event";
        }
        return new ModelIdAndBillType(event.getLong("eventclass"), billType);
    }

    public static class ModelIdAndBillType {
        private final Long modelId;
        private final String billType;

        public ModelIdAndBillType(Long modelId, String billType) {
            this.modelId = modelId;
            this.billType = billType;
        }

        public Long getModelId() {
            return modelId;
        }

        public String getBillType() {
            return billType;
        }
    }
}
