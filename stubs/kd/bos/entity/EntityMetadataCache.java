// Stand-in of the host platform: entity metadata, from the entity declarations.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.impl.Schema;

public class EntityMetadataCache {
    /** The field that the status operations move, and the value each one sets. */
    public static final String STATUS_PROP = "billstatus";
    private static final String[][] OPERATIONS = {{"save", null}, {"submit", "B"}, {"unsubmit", "A"},
        {"audit", "C"}, {"unaudit", "B"}, {"delete", null}};

    public static MainEntityType getDataEntityType(String name) {
        return Schema.get(name);
    }

    /** The operations every entity has; a status operation names its status field and value. */
    public static List<Map<String, Object>> getDataEntityOperate(String name) {
        boolean hasStatus = getDataEntityType(name).getProperty(STATUS_PROP) != null;
        List<Map<String, Object>> ops = new ArrayList<>();
        for (String[] op : OPERATIONS) {
            Map<String, Object> map = new HashMap<>();
            map.put("key", op[0]);
            map.put("type", op[0]);
            if (op[1] != null && hasStatus) {
                Map<String, String> parameter = new HashMap<>();
                parameter.put("statusProp", STATUS_PROP);
                parameter.put("value", op[1]);
                map.put("parameter", parameter);
            }
            ops.add(map);
        }
        return ops;
    }
}
