/* Stand-in of the Kingdee Cosmic platform (kd.bos): transactions, over the in-memory store of records. */
package kd.bos.db.tx;

public class TX {
    /** A transaction from here on; closing its handle keeps what was stored, unless it was marked for rollback. */
    public static TXHandle required() {
        return new TXHandle();
    }
}
