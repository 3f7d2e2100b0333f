/* Stand-in of the Kingdee Cosmic platform (kd.bos): system and app parameters, from the input */
package kd.bos.servicehelper.parameter;

import kd.bos.host.Host;

public class SystemParamServiceHelper {

    /** An app parameter: the input's parameter "<appId>.<paramKey>" (same for every org and view). */
    public static Object getAppParameter(String appId, String viewType, Long orgId, String paramKey) {
        return Host.param(appId + "." + paramKey);
    }
}
