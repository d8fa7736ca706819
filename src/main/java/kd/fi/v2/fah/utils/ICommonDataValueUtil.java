/*
 * Decides whether a value counts as empty for null, strings, numbers, collections and maps; any
 * other type, arrays included, is never empty.
 */
package kd.fi.v2.fah.utils;

import java.util.Collection;
import java.util.Map;

public interface ICommonDataValueUtil {

    /**
     * null、空串、数值 0、空集合视为空值
     */
    static boolean isEmptyObject(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            // Whitespace-only text counts as empty.
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Number) {
            // longValue truncates, so 0.4 counts as empty, just as 0 does.
            return ((Number) value).longValue() == 0L;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return false;
    }
}
