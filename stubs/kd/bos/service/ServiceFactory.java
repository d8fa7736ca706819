// Stand-in of the host platform: a platform service by its interface, from the service registry.
package kd.bos.service;

import kd.bos.host.Services;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) Services.lookup(type.getSimpleName());
    }
}
