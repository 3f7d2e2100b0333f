/* Stand-in of the Kingdee Cosmic platform (kd.bos): string helpers */
package kd.bos.util;

public class StringUtils {
}
