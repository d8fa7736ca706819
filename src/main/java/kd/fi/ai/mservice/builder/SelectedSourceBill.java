/*
 * One chosen group of source bills for a run, mirroring the selection fields of SourceBillInfo:
 * entity number or event class id, bill ids, merge type and fields, and the multi-DAP,
 * template-uniqueness and merge-code options.
 */
package kd.fi.ai.mservice.builder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.ai.builder.GLVoucherUnionType;

/**
 * 选定的源单：单据实体（或事件类别）、单据id及合并选项
 */
public class SelectedSourceBill {
    private String entityNumber;
    /**
     * Primitive, so it reads 0 until set.
     */
    private long eventClassID;
    /**
     * Starts as an empty set; the setter replaces it and accepts null.
     */
    private Set<Object> billIds = new HashSet<>();
    /**
     * Null until set, unlike the collections, which start empty.
     */
    private GLVoucherUnionType unionType;
    /**
     * Empty list by default; the setter stores its argument as is.
     */
    private List<String> unionFields = new ArrayList<>();
    /**
     * Both flags default to false.
     */
    private boolean multiDap;
    private boolean ignoreTemplateUnique;
    private String mergeCode;

    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public long getEventClassID() { return eventClassID; }
    public void setEventClassID(long eventClassID) { this.eventClassID = eventClassID; }
    public Set<Object> getBillIds() { return billIds; }
    public void setBillIds(Set<Object> billIds) { this.billIds = billIds; }
    public GLVoucherUnionType getUnionType() { return unionType; }
    public void setUnionType(GLVoucherUnionType unionType) { this.unionType = unionType; }
    public List<String> getUnionFields() { return unionFields; }
    public void setUnionFields(List<String> unionFields) { this.unionFields = unionFields; }
    public boolean isMultiDap() { return multiDap; }
    public void setMultiDap(boolean multiDap) { this.multiDap = multiDap; }
    public boolean isIgnoreTemplateUnique() { return ignoreTemplateUnique; }
    public void setIgnoreTemplateUnique(boolean ignoreTemplateUnique) { this.ignoreTemplateUnique = ignoreTemplateUnique; }
    public String getMergeCode() { return mergeCode; }
    public void setMergeCode(String mergeCode) { this.mergeCode = mergeCode; }
}
