// Stand-in of the host platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);

    void error(String msg, Object... args);

    boolean isInfoEnabled();
}
