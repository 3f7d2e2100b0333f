/* Stand-in of the Kingdee Cosmic platform (kd.bos): org services */
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
}
