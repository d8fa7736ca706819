// Stand-in of the host platform: the licence server. It always refuses: no module is licensed.
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Set;

public class LicenseServiceHelper {
    public static Set<String> getLicenseModules() {
        return Collections.emptySet();
    }
}
