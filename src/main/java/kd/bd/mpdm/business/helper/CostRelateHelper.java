/*
 * Builds, for each organization, the day before its earliest start date in the cal_sysctrlentity
 * records, for use as the date of opening bills. One query covers all requested orgs, and rows
 * without a start date are ignored.
 */
package kd.bd.mpdm.business.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本核算相关：期初单据的日期取组织（核算组织）最早启用日期的前一天
 */
public class CostRelateHelper {

    /** 成本核算启用记录：org 组织，startdate 启用日期 */
    public static final String ENTITY = "cal_sysctrlentity";

    /**
     * @return 组织id -> 最早启用日期减一天
     */
    public static Map<Long, Date> getCostSubOneDateMap(Set<Long> orgIds) {
        Map<Long, Date> map = new HashMap<>(16);
        // Null or empty input returns an empty, mutable map without querying.
        if (orgIds == null || orgIds.isEmpty()) {
            return map;
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "org,startdate",
            new QFilter[] {new QFilter("org", "in", orgIds)})) {
            Date start = row.getDate("startdate");
            if (start == null) {
                continue;
            }
            // Calendar arithmetic rolls over month and year boundaries, so the first day of a
            // month becomes the last day of the previous month.
            Calendar cal = Calendar.getInstance();
            cal.setTime(start);
            cal.add(Calendar.DAY_OF_MONTH, -1);
            // When an org has several records, merge keeps the earlier shifted date, so start days
            // 10 and 5 of one month give day 4.
            map.merge(row.getLong("org"), cal.getTime(), (a, b) -> a.before(b) ? a : b);
        }
        return map;
    }
}
