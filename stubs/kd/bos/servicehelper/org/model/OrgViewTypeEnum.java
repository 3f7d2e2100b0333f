/* Stand-in of the Kingdee Cosmic platform (kd.bos): org view types (functions) by number, as the callers use them:
 * 04 production, 10 accounting. */
package kd.bos.servicehelper.org.model;

/**
 * Only two of the platform's view types.
 */
public enum OrgViewTypeEnum {
    IS_PRODUCE("04"),
    IS_ACCOUNTING("10");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
