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

            public void error(String msg) { out("ERROR", msg, null); }

            public void error(String msg, Throwable e) { out("ERROR", msg, e); }
        };
    }
}
