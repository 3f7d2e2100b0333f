/* Stand-in of the Kingdee Cosmic platform (kd.bos): a logger. */
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void error(String msg);

    void error(String msg, Throwable e);
}
