/* Stand-in of the Kingdee Cosmic platform (kd.bos): bill parameters, from the input */
package kd.bos.param;

public class ParameterReader {
}
