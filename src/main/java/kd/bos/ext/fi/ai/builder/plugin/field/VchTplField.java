/*
 * Extends VchTplExtField with how a field's value is obtained (valDependFieldType) and the value
 * source text, and supports copying.
 */
package kd.bos.ext.fi.ai.builder.plugin.field;

import kd.bos.ext.fi.ai.builder.plugin.fieldenum.ValDependFieldType;
import kd.fi.ai.VchTplExtField;

/**
 * 凭证模板上的扩展字段及其取值（valDepends）。
 */
public class VchTplField extends VchTplExtField implements Cloneable {
    private ValDependFieldType valDependFieldType;
    private String valDepends;

    public ValDependFieldType getValDependFieldType() {
        return valDependFieldType;
    }

    public void setValDependFieldType(ValDependFieldType valDependFieldType) {
        this.valDependFieldType = valDependFieldType;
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
            // Object.clone makes a shallow field-by-field copy, so the copy shares references with
            // the original rather than duplicating them.
            return (VchTplField) super.clone();
        } catch (CloneNotSupportedException e) {
            // Rewraps the checked exception as unchecked so callers of clone need no try block.
            throw new IllegalStateException(e);
        }
    }
}
