package kd.fi.v2.fah.converters.common;

/**
 * 值转换
 */
public class ObjectConverterFactory {

    /** 转为 Long，无法转换时返回 null */
    public static Long getLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? null : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
