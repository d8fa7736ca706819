/*
 * Bean holding an ordered list of entry field names for sorting.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * 凭证模板的自定义分录排序规则（以 JSON 传给合并任务）：按 fields 中的分录字段依次排序。
 */
public class VchTplEntryNewSortOption {
    /**
     * Defaults to an empty list.
     */
    private List<String> fields = new ArrayList<>();

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
