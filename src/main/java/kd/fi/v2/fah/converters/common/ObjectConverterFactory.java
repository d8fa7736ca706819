package kd.fi.v2.fah.converters.common;

/**
 * 常用类型转换
 */
public class ObjectConverterFactory {

    /**
     * 数值或数字文本转为 Long，null 或空文本返回 null
     */
    public static Long getLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }
}
