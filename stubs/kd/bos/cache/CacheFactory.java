/* Stand-in of the Kingdee Cosmic platform (kd.bos): the cache factory; its distributed caches are in-memory maps by region. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> caches = new HashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return caches.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    /** Empties every cache (a new run). */
    public static synchronized void reset() {
        synchronized (COMMON) {
            COMMON.caches.clear();
        }
    }
}
