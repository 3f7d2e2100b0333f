/* Stand-in of the msplan product's IPlanScopeService (reached through DispatchServiceHelper): plan scope is
 * enabled when the input's parameter "msplan.enableplanscope" is true. */
package kd.bos.stand.msplan;

import kd.bos.host.Host;

public class IPlanScopeService {
    public Boolean isEnablePlanScope() {
        return Host.paramTrue("msplan.enableplanscope");
    }
}
