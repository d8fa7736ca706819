/*
 * Converts loosely typed values, such as numbers, base-data objects or text, to Long.
 */
package kd.fi.v2.fah.converters.common;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 值转换
 */
public class ObjectConverterFactory {

    /** 转为 Long，无法转换时返回 null */
    public static Long getLong(Object value) {
        return getLong(value, null);
    }

    /** 转为 Long：数值取整数部分，基础资料取主键，其余按文本解析；无法转换时返回默认值 */
    public static Long getLong(Object value, Long defValue) {
        if (value instanceof Number) {
            // Fractional numbers are truncated toward zero, e.g. 3.9 gives 3 and -3.9 gives -3.
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            // Base-data objects convert through their primary key, with the same default.
            return getLong(((DynamicObject) value).getPkValue(), defValue);
        }
        try {
            // Text is trimmed first, so " 42 " gives 42, while "4.2" or an empty string falls back
            // to defValue.
            return value == null ? defValue : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
