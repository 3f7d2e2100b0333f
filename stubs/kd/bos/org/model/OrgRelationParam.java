/* Stand-in of the Kingdee Cosmic platform (kd.bos): the question put to the org service about a business relation
 * between orgs: the org, the view types on both sides and which side is wanted ("fromorg" or "toorg"). */
package kd.bos.org.model;

public class OrgRelationParam {
    private String fromViewType;
    private String toViewType;
    private String directViewType;
    private long orgId;

    public String getFromViewType() {
        return fromViewType;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
