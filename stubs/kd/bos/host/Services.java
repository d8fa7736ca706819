// Stand-in of the host platform: the service registry (services.properties: service name = class) and
// the call of a service method by name.
package kd.bos.host;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

public class Services {
    private static final Properties REGISTRY = new Properties();
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    static {
        try (InputStream in = Services.class.getClassLoader().getResourceAsStream("services.properties")) {
            if (in != null) {
                REGISTRY.load(in);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The implementation registered under the name, or null when there is none. */
    public static Object lookup(String serviceName) {
        String className = REGISTRY.getProperty(serviceName);
        if (className == null) {
            return null;
        }
        return INSTANCES.computeIfAbsent(serviceName, n -> {
            try {
                return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + n, e);
            }
        });
    }

    /** Calls a method with Java arguments; null when the service is not registered. */
    public static Object invoke(String serviceName, String methodName, Object... args) {
        Object service = lookup(serviceName);
        if (service == null) {
            return null;
        }
        Object[] actual = args == null ? new Object[0] : args;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == actual.length && accepts(m, actual)) {
                return call(service, m, actual);
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + actual.length + " arguments on " + serviceName);
    }

    private static boolean accepts(Method m, Object[] args) {
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null && !wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        return c == double.class ? Double.class : Object.class;
    }

    /** Calls a method with arguments given as a JSON array, converted to the parameter types. */
    public static Object invokeJson(String serviceName, String methodName, String jsonArgs) {
        Object service = lookup(serviceName);
        if (service == null) {
            throw new IllegalArgumentException("service not registered: " + serviceName);
        }
        JSONArray array = jsonArgs == null || jsonArgs.trim().isEmpty() ? new JSONArray() : JSON.parseArray(jsonArgs);
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == array.size()) {
                Type[] types = m.getGenericParameterTypes();
                Object[] args = new Object[types.length];
                if (jsonArgs != null && jsonArgs.contains("\"@type\"")) {
                    // objects named by "@type" (e.g. kd.bos.entity.datamodel.ListSelectedRow, pk 1001L) keep their class
                    return call(service, m, com.alibaba.fastjson2.JSON.parseArray(jsonArgs, types,
                        com.alibaba.fastjson2.JSONReader.Feature.SupportAutoType).toArray());
                }
                for (int i = 0; i < types.length; i++) {
                    Object v = array.get(i);
                    args[i] = v instanceof String && types[i] == String.class ? v : JSON.parseObject(JSON.toJSONString(v), types[i]);
                }
                return call(service, m, args);
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + array.size() + " arguments on " + serviceName);
    }

    private static Object call(Object service, Method m, Object[] args) {
        try {
            return m.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
