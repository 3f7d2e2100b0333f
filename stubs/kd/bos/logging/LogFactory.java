/* Stand-in of the Kingdee Cosmic platform (kd.bos): loggers that write to stderr. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void out(String level, String msg, Throwable e) {
                System.err.println(level + " " + name + ": " + msg);
                if (e != null) {
                    System.err.println("    " + e);
                }
            }

            public void info(String msg) { out("INFO", msg, null); }

            public void info(String msg, Object... args) { out("INFO", msg, null); }

            public void warn(String msg) { out("WARN", msg, null); }

            public void warn(String msg, Object... args) { out("WARN", msg, null); }

            public void error(String msg) { out("ERROR", msg, null); }

            public void error(String msg, Throwable e) { out("ERROR", msg, e); }

            public void error(Throwable e) { out("ERROR", String.valueOf(e), null); }

            public void error(String msg, Object... args) { out("ERROR", msg, null); }

            public void debug(String msg) { }

            public void debug(String msg, Object... args) { }

            public boolean isInfoEnabled() { return true; }

            public boolean isDebugEnabled() { return false; }
        };
    }
}
