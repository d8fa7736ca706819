// Stand-in of the host platform: one part of a code rule (attribute type "2" a date field with its format,
// "8" a text field, value attribute the field).
package kd.bos.coderule.api;

public class CodeRuleEntryInfo {
    private String attributeType;
    private String valueAtribute;
    private String format;

    public String getAttributeType() {
        return attributeType;
    }

    public String getValueAtribute() {
        return valueAtribute;
    }

    public String getFormat() {
        return format;
    }
}
