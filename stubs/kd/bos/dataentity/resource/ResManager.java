/* Stand-in of the Kingdee Cosmic platform (kd.bos): texts are given back as they are written. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
