// Stand-in of the host platform: an item of a list column's operator combo.
package kd.bos.list.column;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumnComboItem {
    private final String id;
    private final LocaleString name;

    public ListColumnComboItem(String id, LocaleString name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name == null ? null : name.getLocaleValue();
    }
}
