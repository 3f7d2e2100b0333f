/* Stand-in of the Kingdee Cosmic platform (kd.bos): object helpers */
package kd.bos.dataentity.utils;

public class ObjectUtils {
}
