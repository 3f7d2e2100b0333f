/* Stand-in of the Kingdee Cosmic platform (kd.bos): which app's parameters, for which org and account book. */
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final Long orgId;
    private final Long actBookId;

    public AppParam(String appId, Long orgId, Long actBookId) {
        this.appId = appId;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }
}
