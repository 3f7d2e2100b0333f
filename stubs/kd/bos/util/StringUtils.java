/* Stand-in of the Kingdee Cosmic platform (kd.bos): string helpers */
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
