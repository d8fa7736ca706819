// Stand-in of the host platform: an unchecked platform exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(ErrorCode errorCode, Object... args) {
        super(message(errorCode, args), cause(args));
    }

    protected KDException(String message) {
        super(message);
    }

    private static String message(ErrorCode code, Object[] args) {
        if (args != null && args.length > 0 && args[0] instanceof String) {
            return (String) args[0];
        }
        return code == null ? null : code.getMessage();
    }

    private static Throwable cause(Object[] args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }
}
