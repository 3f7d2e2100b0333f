/* Stand-in of the Kingdee Cosmic platform (kd.bos): the algo entry point; data sets live in memory, so a context only
 * marks the scope they are used in. */
package kd.bos.algo;

public final class Algo {
    private Algo() {
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
