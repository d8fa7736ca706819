// Stand-in of the host platform: calls a service by name through the service registry; a service that
// is not registered (another app's) answers null.
package kd.bos.servicehelper;

import kd.bos.host.Services;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return Services.invoke(serviceName, methodName, args);
    }
}
