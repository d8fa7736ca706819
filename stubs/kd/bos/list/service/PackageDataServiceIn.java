// Stand-in of the host platform: the page of a list whose column values are asked for.
package kd.bos.list.service;

import java.util.List;

import kd.bos.entity.list.column.AbstractColumnDesc;

public class PackageDataServiceIn {
    private List<Object> pks;
    private String entityId;
    private AbstractColumnDesc abstractColumnDesc;

    public List<Object> getPks() {
        return pks;
    }

    public void setPks(List<Object> pks) {
        this.pks = pks;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public AbstractColumnDesc getAbstractColumnDesc() {
        return abstractColumnDesc;
    }

    public void setAbstractColumnDesc(AbstractColumnDesc abstractColumnDesc) {
        this.abstractColumnDesc = abstractColumnDesc;
    }
}
