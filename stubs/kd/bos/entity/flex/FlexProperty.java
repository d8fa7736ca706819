// Stand-in of the host platform: one field of a flex (dimension group) entity: its key, value source
// (the base-data entity the values come from) and the org function its values must belong to.
package kd.bos.entity.flex;

public class FlexProperty {
    private final long id;
    private final String flexField;
    private final String valueSource;
    private final Long orgFunc;
    private final String orgFuncNumber;

    public FlexProperty(long id, String flexField, String valueSource, Long orgFunc, String orgFuncNumber) {
        this.id = id;
        this.flexField = flexField;
        this.valueSource = valueSource;
        this.orgFunc = orgFunc;
        this.orgFuncNumber = orgFuncNumber;
    }

    public long getId() {
        return id;
    }

    public String getFlexField() {
        return flexField;
    }

    public String getValueSource() {
        return valueSource;
    }

    public Long getOrgFunc() {
        return orgFunc;
    }

    public String getOrgFuncNumber() {
        return orgFuncNumber;
    }
}
