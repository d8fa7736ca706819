/*
 * Static helpers that turn text parameter values into Date and boolean.
 */
package kd.fi.bd.util.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 文本参数值的转换
 */
public interface IDataValueUtil {

    /**
     * yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss 格式的日期，空值返回 null
     */
    static Date getDate(String value) throws ParseException {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // The trimmed length picks the pattern: exactly 10 characters parses as date only, and
        // anything longer as date and time; a malformed value throws ParseException.
        String pattern = value.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern).parse(value.trim());
    }

    /**
     * "true"（不区分大小写）为真，空值为假
     */
    static boolean getBoolean(String value) {
        // Boolean.parseBoolean returns false for null, so a missing value is false too.
        return Boolean.parseBoolean(value);
    }
}
