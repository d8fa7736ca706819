/*
 * Immutable description of an accounting dimension type, built through one six-value constructor
 * and read through getters.
 */
package kd.fi.ai;

/**
 * 核算维度类型（bd_asstacttype）：值来源（基础资料实体）、值类型、维度组字段、辅助资料类别
 */
public class AsstactType {
    private final long id;
    private final String name;
    private final String valuesourceID;
    private final String valueType;
    private final String flexField;
    /**
     * Boxed, unlike id, so getAssistanttypeID may return null and callers that unbox it must check
     * first.
     */
    private final Long assistanttypeID;

    public AsstactType(long id, String name, String valuesourceID, String valueType, String flexField, Long assistanttypeID) {
        this.id = id;
        this.name = name;
        this.valuesourceID = valuesourceID;
        this.valueType = valueType;
        this.flexField = flexField;
        this.assistanttypeID = assistanttypeID;
    }

    public long getId() { return id; }
    public String getName() { return name; }
    public String getValuesourceID() { return valuesourceID; }
    public String getValueType() { return valueType; }
    public String getFlexField() { return flexField; }
    public Long getAssistanttypeID() { return assistanttypeID; }
}
