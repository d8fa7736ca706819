// Stand-in of the host platform: a compare operator of a list column; valueType 0 takes values,
// -1 takes none.
package kd.bos.list.column;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumnCompare extends ListColumnComboItem {
    private final int valueType;
    private final String className;
    private boolean multi;

    public ListColumnCompare(String id, LocaleString name, int valueType, String className) {
        super(id, name);
        this.valueType = valueType;
        this.className = className;
    }

    public int getValueType() {
        return valueType;
    }

    public String getClassName() {
        return className;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }
}
