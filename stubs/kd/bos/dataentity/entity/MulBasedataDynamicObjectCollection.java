/* Stand-in of the Kingdee Cosmic platform (kd.bos): the value of a multi-select basedata field (rows naming records). */
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;
}
