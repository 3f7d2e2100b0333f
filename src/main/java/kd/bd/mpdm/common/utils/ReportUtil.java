/*
 * Finds the report rows recorded against given operation entries, using one query on the report
 * entity.
 */
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工序汇报查询
 */
public class ReportUtil {

    /**
     * 汇报了这些工序的汇报单行
     *
     * @param oprEntryIds 工序计划工序分录id
     * @param reportEntity 工序汇报单实体（汇报分录 sumentry.oprentryid 记汇报的工序）
     * @return 汇报分录id -> 汇报的工序分录id
     */
    public static Map<Long, String> getProcessReportByOprEntryId(Set<String> oprEntryIds, String reportEntity) {
        Map<Long, String> map = new HashMap<>(16);
        // A null or empty input returns an empty map without querying.
        if (oprEntryIds == null || oprEntryIds.isEmpty()) {
            return map;
        }
        QFilter filter = new QFilter("sumentry.oprentryid", "in", oprEntryIds);
        for (DynamicObject row : QueryServiceHelper.query(reportEntity, "sumentry.id,sumentry.oprentryid",
            new QFilter[] {filter})) {
            // Keyed by report entry id, so several report rows for one operation all appear, each
            // mapped to that operation id as text.
            map.put(row.getLong("sumentry.id"), row.getString("sumentry.oprentryid"));
        }
        return map;
    }
}
