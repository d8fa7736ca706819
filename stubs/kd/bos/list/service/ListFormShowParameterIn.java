// Stand-in of the host platform: a drill-down request from a list cell.
package kd.bos.list.service;

import java.util.Map;

public class ListFormShowParameterIn {
    private Object billId;
    private String entityId;
    private Map<String, Object> formShowParameterIn;

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Map<String, Object> getFormShowParameterIn() {
        return formShowParameterIn;
    }

    public void setFormShowParameterIn(Map<String, Object> formShowParameterIn) {
        this.formShowParameterIn = formShowParameterIn;
    }
}
