/* Stand-in of the Kingdee Cosmic platform (kd.bos): user services */
package kd.bos.servicehelper.user;

public class UserServiceHelper {
}
