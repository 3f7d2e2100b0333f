/* Stand-in of the Kingdee Cosmic platform (kd.bos): the links between source and target bills */
package kd.bos.servicehelper.botp;

public class BFTrackerServiceHelper {
}
