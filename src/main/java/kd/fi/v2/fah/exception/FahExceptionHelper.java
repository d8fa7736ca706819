/*
 * Returns the full stack trace text of a throwable, using the platform ExceptionUtils.
 */
package kd.fi.v2.fah.exception;

import kd.bos.util.ExceptionUtils;

public class FahExceptionHelper {

    public static String getExceptionStackTraceMessage(Throwable e) {
        return ExceptionUtils.getExceptionStackTraceMessage(e);
    }
}
