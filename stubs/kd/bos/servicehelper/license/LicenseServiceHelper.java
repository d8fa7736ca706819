/*
 * Stand-in of the platform's licence service: there is no licence server here, so it always
 * refuses and reports no licensed modules.
 */
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Set;

public class LicenseServiceHelper {

    public static Set<String> getLicenseModules() {
        return Collections.emptySet();
    }
}
