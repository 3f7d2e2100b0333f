/* Stand-in of the Kingdee Cosmic platform (kd.bos): org services, answered from the stored records:
 *   bos_org       orgs: company, parent (the administrative parent), and one flag per view type (function):
 *                 04 fisproduce, 05 fisinventory, 06 fisqc, 10 fisaccounting; enable
 *   bos_org_biz   business relations between orgs: fromorg, fromviewtype, toorg, toviewtype, isdefault */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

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

    // orgs related by view, departments of an org
    private static final Map<String, String> VIEW_FLAGS = new HashMap<>();

    static {
        VIEW_FLAGS.put("04", "fisproduce");
        VIEW_FLAGS.put("05", "fisinventory");
        VIEW_FLAGS.put("06", "fisqc");
        VIEW_FLAGS.put("10", "fisaccounting");
    }

    /** Orgs of the to-view that the org (in the from-view; any when blank) relates to; with includeSelf the org itself
     *  first when it has the to-view. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, Boolean includeSelf) {
        Set<Long> ids = new LinkedHashSet<>();
        if (Boolean.TRUE.equals(includeSelf) && hasView(orgId, toViewType)) {
            ids.add(orgId);
        }
        QFilter filter = new QFilter("fromorg", "=", orgId).and("toviewtype", "=", toViewType);
        if (fromViewType != null && !fromViewType.isEmpty()) {
            filter.and("fromviewtype", "=", fromViewType);
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_org_biz", "toorg", filter.toArray())) {
            ids.add(row.getLong("toorg"));
        }
        return new ArrayList<>(ids);
    }

    /** Enabled orgs that have the view type. The flag the callers pass does not change the stand-in's answer. */
    public static List<Long> getAllOrgByViewNumber(String viewNumber, Boolean flag) {
        List<Long> ids = new ArrayList<>();
        String viewFlag = VIEW_FLAGS.get(viewNumber);
        // In this stub, a view type other than 04, 05, 06 or 10 gives an empty list. The platform
        // answers for every view type it defines.
        if (viewFlag == null) {
            return ids;
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,enable," + viewFlag,
            new QFilter[] {new QFilter(viewFlag, "=", true)})) {
            if (!"0".equals(org.getString("enable"))) {
                ids.add(org.getLong("id"));
            }
        }
        return ids;
    }

    /** The orgs and, with includeSub, all orgs under them in the administrative structure (their departments). */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSub) {
        Set<Long> ids = new LinkedHashSet<>(orgIds);
        boolean grown = includeSub;
        while (grown) {
            grown = false;
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent",
                new QFilter[] {new QFilter("parent", "in", new ArrayList<>(ids))})) {
                grown |= ids.add(org.getLong("id"));
            }
        }
        return new ArrayList<>(ids);
    }

    /** The default related org on the side asked for ("fromorg" or "toorg"), or 0. */
    public static long getDefaultOrgRelation(OrgRelationParam param) {
        List<Long> ids = relatedOrgs(param, true);
        return ids.isEmpty() ? 0L : ids.get(0);
    }

    /** All related orgs on the side asked for. */
    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        return relatedOrgs(param, false);
    }

    private static List<Long> relatedOrgs(OrgRelationParam param, boolean onlyDefault) {
        boolean wantFrom = !"toorg".equals(param.getDirectViewType());
        QFilter filter = new QFilter(wantFrom ? "toorg" : "fromorg", "=", param.getOrgId())
            .and("fromviewtype", "=", param.getFromViewType()).and("toviewtype", "=", param.getToViewType());
        if (onlyDefault) {
            filter.and("isdefault", "=", true);
        }
        List<Long> ids = new ArrayList<>();
        String side = wantFrom ? "fromorg" : "toorg";
        for (DynamicObject row : QueryServiceHelper.query("bos_org_biz", side, filter.toArray())) {
            ids.add(row.getLong(side));
        }
        return ids;
    }

    private static boolean hasView(Long orgId, String viewType) {
        String viewFlag = VIEW_FLAGS.get(viewType);
        DynamicObject org = orgId == null || viewFlag == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org != null && org.getBoolean(viewFlag);
    }
}
