/* Stand-in of the Kingdee Cosmic platform (kd.bos): business events, recorded */
package kd.bos.servicehelper.workflow;

public class EventServiceHelper {
}
