/*
 * Immutable task outcome: an error flag and a message, both fixed in the constructor and read back
 * through the two getters.
 */
package kd.fi.vla.fah.services.common;

/**
 * 分户账任务执行结果
 */
public class FahVLAServiceResultImpl {

    private final boolean hasError;
    private final String message;

    public FahVLAServiceResultImpl(boolean hasError, String message) {
        this.hasError = hasError;
        this.message = message;
    }

    public boolean isHasError() {
        return hasError;
    }

    public String getMessage() {
        return message;
    }
}
