/* Stand-in of the Kingdee Cosmic platform (kd.bos): the parameters of the current run (app, bill and system parameters), from the input. */
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

public final class Host {
    private static final Map<String, Object> PARAMS = new HashMap<>();

    private Host() {
    }

    public static synchronized Object param(String key) {
        return PARAMS.get(key);
    }

    public static synchronized boolean paramTrue(String key) {
        Object v = PARAMS.get(key);
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public static synchronized void setParam(String key, Object value) {
        PARAMS.put(key, value);
    }

    static synchronized void reset() {
        PARAMS.clear();
    }

    /** All parameters of the run (a copy). */
    public static synchronized Map<String, Object> params() {
        return new HashMap<>(PARAMS);
    }
}
