/* Stand-in of the Kingdee Cosmic platform (kd.bos): copying of data entities */
package kd.bos.dataentity.utils;

public class OrmUtils {
}
