/* Stand-in of the Kingdee Cosmic platform (kd.bos): the scope of in-memory data sets (nothing to free). */
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
