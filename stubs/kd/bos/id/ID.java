/* Stand-in of the Kingdee Cosmic platform (kd.bos): ids from a counter. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong NEXT = new AtomicLong(100000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static void reset() {
        NEXT.set(100000L);
    }
}
