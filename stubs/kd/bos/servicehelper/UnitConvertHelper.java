/* Stand-in of the Kingdee Cosmic platform (kd.bos): unit conversion from the stored conversion records */
package kd.bos.servicehelper;

public class UnitConvertHelper {
}
