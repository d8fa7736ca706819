/*
 * True for null, empty, or text that trim reduces to empty.
 */
package kd.bos.ext.fi.util;

public class StringUtils {

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
