/*
 * Truncates a date to midnight in the JVM default time zone by zeroing hour, minute, second and
 * millisecond on a Calendar.
 */
package kd.fi.ai.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    public static Date dateTruncate_YYYY_MM_DD(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
