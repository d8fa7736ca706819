// Stand-in of the host platform: the operators offered for a list column.
package kd.bos.list.column;

import java.util.List;

public class ListColumnCompares {
    private final List<ListColumnComboItem> columnComboItems;

    public ListColumnCompares(List<ListColumnComboItem> columnComboItems) {
        this.columnComboItems = columnComboItems;
    }

    public List<ListColumnComboItem> getColumnComboItems() {
        return columnComboItems;
    }
}
