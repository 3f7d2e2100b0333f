/* Stand-in of the Kingdee Cosmic platform (kd.bos): bill numbers from a counter per entity */
package kd.bos.servicehelper.coderule;

public class CodeRuleServiceHelper {
}
