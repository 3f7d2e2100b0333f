/* Stand-in of the Kingdee Cosmic platform (kd.bos): base-data services */
package kd.bos.servicehelper.basedata;

public class BaseDataServiceHelper {
}
