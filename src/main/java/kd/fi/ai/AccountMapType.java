/*
 * Holds field-map rows in a list that starts empty; the public field and the getter expose the
 * same live list.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * 映射类型（科目映射、维度映射）的字段映射行。
 */
public class AccountMapType {
    public List<AccountMapTypeFieldMapEntry> fieldMapEntrys = new ArrayList<>();

    public List<AccountMapTypeFieldMapEntry> getFieldMapEntrys() {
        return fieldMapEntrys;
    }
}
