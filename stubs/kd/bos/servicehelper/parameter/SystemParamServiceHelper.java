/* Stand-in of the Kingdee Cosmic platform (kd.bos): system and app parameters, from the input */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.host.Host;

public class SystemParamServiceHelper {

    /** An app parameter: the input's parameter "<appId>.<paramKey>" (same for every org and view). */
    public static Object getAppParameter(String appId, String viewType, Long orgId, String paramKey) {
        // Ignores viewType and orgId; the platform keeps app parameters per org.
        return Host.param(appId + "." + paramKey);
    }

    /** A bill parameter: the input's parameter "<entity>.<paramKey>"; one not given is off (false). */
    public static Object getBillParameter(String entityNumber, String paramKey) {
        return Host.paramTrue(entityNumber + "." + paramKey);
    }

    /** All parameters of an app: the input's parameters "<appId>.<key>", by key (same for every org). */
    public static Object loadAppParameterFromCache(AppParam appParam) {
        String prefix = appParam.getAppId() + ".";
        Map<String, Object> params = new HashMap<>();
        Host.params().forEach((k, v) -> {
            if (k.startsWith(prefix)) {
                params.put(k.substring(prefix.length()), v);
            }
        });
        return params;
    }
}
