/*
 * Null-safe string checks in pairs, each isNot method negating its counterpart, plus null-safe
 * equality and a join. The Object variants test the value's toString() text.
 */
package kd.fi.v2.fah.utils;

/**
 * 字符串判断工具；Ex 后缀的判断先去掉首尾空白
 */
public class StringUtils {

    public static boolean isEmpty(Object value) {
        // Only null and zero-length text count here; two spaces are not empty but are blank.
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isEmptyEx(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotEmptyEx(String value) {
        return !isEmptyEx(value);
    }

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEquals(String a, String b) {
        // Two nulls are equal, and null is never equal to a value.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * 以分隔符连接各元素, null元素记为空串
     */
    public static String join(Object[] array, String separator) {
        // A null array gives null rather than an empty string; [a, null, b] with a comma separator
        // gives a,,b.
        if (array == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            if (array[i] != null) {
                sb.append(array[i]);
            }
        }
        return sb.toString();
    }
}
