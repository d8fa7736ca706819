/*
 * Holds a dimension field's id and number, both fixed at construction and read through getters.
 */
package kd.fi.v2.fah.models.flex;

/**
 * 维度字段配置
 */
public class FlexFieldCfg {
    private final Long id;
    private final String number;

    public FlexFieldCfg(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
