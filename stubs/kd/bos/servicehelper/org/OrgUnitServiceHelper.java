/* Stand-in of the Kingdee Cosmic platform (kd.bos): org services */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {

    /**
     * Org relations: records of bos_org_biz (fromorg, fromviewtype, toorg, toviewtype), e.g. an accounting org ("10")
     * that an inventory org ("05") or a production org ("04") belongs to.
     */
    private static final String ORG_BIZ = "bos_org_biz";

    /** The orgs of view toViewType that org (of view fromViewType) reaches. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject rel : Store.all(ORG_BIZ)) {
            if (rel.getLong("fromorg_id") == orgId && fromViewType.equals(rel.getString("fromviewtype"))
                && toViewType.equals(rel.getString("toviewtype"))) {
                orgs.add(rel.getLong("toorg_id"));
            }
        }
        return orgs;
    }

    /** The orgs of view fromViewType that reach org (of view toViewType). */
    public static List<Long> getFromOrgs(String toViewType, Long orgId, String fromViewType) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject rel : Store.all(ORG_BIZ)) {
            if (rel.getLong("toorg_id") == orgId && fromViewType.equals(rel.getString("fromviewtype"))
                && toViewType.equals(rel.getString("toviewtype"))) {
                orgs.add(rel.getLong("fromorg_id"));
            }
        }
        return orgs;
    }

    /** The company (the org's "company" field) as id/number/name, or an empty map. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean onlyCompany) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = Store.load("bos_org", orgId);
        DynamicObject comp = org == null ? null : org.getDynamicObject("company");
        if (comp != null) {
            company.put("id", comp.getPkValue());
            company.put("number", comp.getString("number"));
            company.put("name", comp.getString("name"));
        }
        return company;
    }
}
