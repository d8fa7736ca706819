// Stand-in of the host platform: a list column's display values, by primary key.
package kd.bos.list.service;

import java.util.Map;

public class PackageDataServiceResults {
    private final Map<Object, String> values;

    public PackageDataServiceResults(Map<Object, String> values) {
        this.values = values;
    }

    public Map<Object, String> getValues() {
        return values;
    }
}
