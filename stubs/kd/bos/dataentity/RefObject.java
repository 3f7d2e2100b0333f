/* Stand-in of the Kingdee Cosmic platform (kd.bos): a holder of a value handed out by a call. */
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;

    public RefObject() {
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
