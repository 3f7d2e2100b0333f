/* Stand-in of the Kingdee Cosmic platform (kd.bos): system and app parameters, from the input */
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
}
