/* Stand-in of the Kingdee Cosmic platform (kd.bos): a logger. */
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg);

    void warn(String msg, Object... args);

    void error(String msg);

    void error(String msg, Throwable e);

    void error(Throwable e);

    void error(String msg, Object... args);

    void debug(String msg);

    void debug(String msg, Object... args);

    boolean isInfoEnabled();

    boolean isDebugEnabled();
}
