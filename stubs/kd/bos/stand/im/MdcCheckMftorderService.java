/* Stand-in of the im (inventory) product's MdcCheckMftorderService (reached through DispatchServiceHelper): the backflush
 * close write-back. It keeps each call it receives (report entry id -> production order entry id, source entry type B/C)
 * so that the host and tests can see what was written back, and logs it. */
package kd.bos.stand.im;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MdcCheckMftorderService {
    private static final Log LOG = LogFactory.getLog(MdcCheckMftorderService.class);
    private static final List<Object[]> CLOSED = new ArrayList<>();

    public void batchBackFlushClose(Map<Object, Object> bfParam, String sourceBillEntry) {
        synchronized (CLOSED) {
            CLOSED.add(new Object[] {new LinkedHashMap<>(bfParam), sourceBillEntry});
        }
        LOG.info("im backflush close write-back " + sourceBillEntry + ": " + bfParam);
    }

    /** The calls received so far, each {report entry id -> order entry id, source entry type}; cleared by clear(). */
    public static List<Object[]> closed() {
        synchronized (CLOSED) {
            return new ArrayList<>(CLOSED);
        }
    }

    public static void clear() {
        synchronized (CLOSED) {
            CLOSED.clear();
        }
    }
}
