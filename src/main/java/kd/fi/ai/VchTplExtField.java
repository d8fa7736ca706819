/*
 * Bean for one globally configured template extension field. It stores the field name, the
 * template field key and display name, its sort kind, and whether it is a merge key.
 */
package kd.fi.ai;

import kd.bos.ext.fi.ai.builder.plugin.fieldenum.VchTplFieldSort;

/**
 * 全局配置的凭证模板扩展字段。
 */
public class VchTplExtField {
    private String fieldName;
    private String tplFieldKey;
    private String tplFieldName;
    private VchTplFieldSort vchTplFieldSort;
    /**
     * Primitive flag that defaults to false; vchTplFieldSort has no default and stays null until
     * set.
     */
    private boolean mergeKey;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getTplFieldKey() {
        return tplFieldKey;
    }

    public void setTplFieldKey(String tplFieldKey) {
        this.tplFieldKey = tplFieldKey;
    }

    public String getTplFieldName() {
        return tplFieldName;
    }

    public void setTplFieldName(String tplFieldName) {
        this.tplFieldName = tplFieldName;
    }

    public VchTplFieldSort getVchTplFieldSort() {
        return vchTplFieldSort;
    }

    public void setVchTplFieldSort(VchTplFieldSort vchTplFieldSort) {
        this.vchTplFieldSort = vchTplFieldSort;
    }

    public boolean isMergeKey() {
        return mergeKey;
    }

    public void setMergeKey(boolean mergeKey) {
        this.mergeKey = mergeKey;
    }
}
