// Stand-in of the host platform: a sharding hint; there is no sharding, the SQL runs as written.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {
    public HintCondition(String field, FilterType type, Object value) {
        // no sharding
    }
}
