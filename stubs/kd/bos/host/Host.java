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
    /** The parameters whose key starts with the prefix, by the rest of the key. */
    public static synchronized Map<String, Object> params(String prefix) {
        Map<String, Object> found = new HashMap<>();
        PARAMS.forEach((k, v) -> {
            if (k.startsWith(prefix)) {
                found.put(k.substring(prefix.length()), v);
            }
        });
        return found;
    }
}
