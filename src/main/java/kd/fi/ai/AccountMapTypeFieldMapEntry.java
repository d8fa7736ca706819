/*
 * Mutable row of three strings with plain accessors and no validation; all three stay null until
 * set, so readers must handle a row that lacks its entity, field or data type.
 */
package kd.fi.ai;

/**
 * 映射类型的字段映射行：entityid 因素实体，fieldkey 映射字段，dataType "0" 为基础资料，其他为辅助资料。
 */
public class AccountMapTypeFieldMapEntry {
    private String entityid;
    private String fieldkey;
    private String dataType;

    public String getEntityid() {
        return entityid;
    }

    public void setEntityid(String entityid) {
        this.entityid = entityid;
    }

    public String getFieldkey() {
        return fieldkey;
    }

    public void setFieldkey(String fieldkey) {
        this.fieldkey = fieldkey;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
