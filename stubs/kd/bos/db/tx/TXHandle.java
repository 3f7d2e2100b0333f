/* Stand-in of the Kingdee Cosmic platform (kd.bos): the handle of a transaction; one marked for rollback puts the
 * store's records back, at its close, as they were when it began. */
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final Map<String, LinkedHashMap<Long, DynamicObject>> snapshot = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
