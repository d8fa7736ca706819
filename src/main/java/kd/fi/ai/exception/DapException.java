/*
 * Unchecked exception carrying a message and the underlying cause.
 */
package kd.fi.ai.exception;

/**
 * 凭证生成处理中的异常
 */
public class DapException extends RuntimeException {
    public DapException(String message, Throwable cause) {
        super(message, cause);
    }
}
