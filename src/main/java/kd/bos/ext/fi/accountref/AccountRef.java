/*
 * Holds one map from old account id to new account id; the map starts empty and the getter hands
 * out the live map, so callers fill it in place.
 */
package kd.bos.ext.fi.accountref;

import java.util.HashMap;
import java.util.Map;

/**
 * 新旧科目对照
 */
public class AccountRef {

    /** 旧科目ID -> 新科目ID */
    private Map<Long, Long> oldAndNewAccountRef = new HashMap<>();

    public Map<Long, Long> getOldAndNewAccountRef() {
        return oldAndNewAccountRef;
    }

    public void setOldAndNewAccountRef(Map<Long, Long> oldAndNewAccountRef) {
        this.oldAndNewAccountRef = oldAndNewAccountRef;
    }
}
