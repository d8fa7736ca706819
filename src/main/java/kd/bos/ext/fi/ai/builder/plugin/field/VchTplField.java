package kd.bos.ext.fi.ai.builder.plugin.field;

import kd.bos.ext.fi.ai.builder.plugin.fieldenum.ValDependFieldType;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.VchTplFieldSort;

/**
 * 凭证模板上的扩展字段及其取值（valDepends）。
 */
public class VchTplField implements Cloneable {
    private ValDependFieldType valDependFieldType;
    private String fieldName;
    private String tplFieldKey;
    private String tplFieldName;
    private VchTplFieldSort vchTplFieldSort;
    private boolean mergeKey;
    private String valDepends;

    public ValDependFieldType getValDependFieldType() {
        return valDependFieldType;
    }

    public void setValDependFieldType(ValDependFieldType valDependFieldType) {
        this.valDependFieldType = valDependFieldType;
    }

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

    public String getValDepends() {
        return valDepends;
    }

    public void setValDepends(String valDepends) {
        this.valDepends = valDepends;
    }

    @Override
    public VchTplField clone() {
        try {
            return (VchTplField) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
