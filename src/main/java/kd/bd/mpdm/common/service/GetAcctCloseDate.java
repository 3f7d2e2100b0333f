/*
 * Looks up accounting-close records for a set of organisations and reduces them to the latest
 * close date per organisation.
 */
package kd.bd.mpdm.common.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算组织关账日期
 */
public class GetAcctCloseDate {

    /** 核算关账记录：org 核算组织，closedate 关账日期 */
    public static final String ENTITY = "cal_closeaccount";

    /**
     * @return 核算组织id -> 最近一次关账日期（未关过账的组织不在结果中）
     */
    public static Map<Long, Date> getAcctOrgCloseDate(Set<Long> acctOrgIds) {
        Map<Long, Date> map = new HashMap<>(16);
        // A null or empty set returns an empty map without querying.
        if (acctOrgIds == null || acctOrgIds.isEmpty()) {
            return map;
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "org,closedate",
            new QFilter[] {new QFilter("org", "in", acctOrgIds)})) {
            Date closeDate = row.getDate("closedate");
            if (closeDate != null) {
                // Keeps the later of two dates for the same organisation, whatever order the rows
                // arrive in. Rows with no close date are skipped.
                map.merge(row.getLong("org"), closeDate, (a, b) -> a.after(b) ? a : b);
            }
        }
        return map;
    }
}
