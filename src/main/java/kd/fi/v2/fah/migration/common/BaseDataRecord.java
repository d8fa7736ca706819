/*
 * Mutable record of one migrated data item: a number, head field values and a list of entry rows.
 */
package kd.fi.v2.fah.migration.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 迁移的一条基础数据: 编码、表头字段值及分录行
 */
public class BaseDataRecord {

    private String number;

    /**
     * The LinkedHashMap keeps head fields in insertion order; setters replace the collections by
     * reference, and getters return the live ones.
     */
    private Map<String, Object> head = new LinkedHashMap<>();

    private List<Map<String, Object>> entries = new ArrayList<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Map<String, Object> getHead() {
        return head;
    }

    public void setHead(Map<String, Object> head) {
        this.head = head;
    }

    public List<Map<String, Object>> getEntries() {
        return entries;
    }

    public void setEntries(List<Map<String, Object>> entries) {
        this.entries = entries;
    }
}
