/*
 * Finds candidate manufacturing versions for an order entry. getManuVersionFilters builds filters
 * from the entry and organization, and manuVerSetIds runs them against mpdm_manuversion and
 * returns ids ordered by number, so the two calls are chained.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产工单默认生产版本：工单组织下该物料已审核、可用、在展开日期有效的生产版本，工作中心与分录一致
 */
public class MftOrderSetManuVersionHelper {

    public static final String ENTITY = "mpdm_manuversion";

    public List<QFilter> getManuVersionFilters(String entityName, DynamicObject entry, DynamicObject org) {
        List<QFilter> filters = new ArrayList<>(8);
        DynamicObject material = entry.getDynamicObject("material");
        // A missing material or org becomes id 0 so the filter is still built.
        filters.add(new QFilter("material", "=", material == null ? 0L : material.getPkValue()));
        filters.add(new QFilter("createorg", "=", org == null ? 0L : org.getPkValue()));
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        // The validity window is half-open: effective on or before the expand time and invalid
        // strictly after it. With no expand time, no date filter applies.
        if (entry.getDate("expendbomtime") != null) {
            filters.add(new QFilter("effectdate", "<=", entry.getDate("expendbomtime")));
            filters.add(new QFilter("invaliddate", ">", entry.getDate("expendbomtime")));
        }
        DynamicObject workcenter = entry.getDynamicObject("workcenter");
        // Without a work center on the entry, versions of any work center match.
        if (workcenter != null) {
            filters.add(new QFilter("workcenter", "=", workcenter.getPkValue()));
        }
        return filters;
    }

    /**
     * @return 满足条件的生产版本id，按编码排序
     */
    public List<Object> manuVerSetIds(List<QFilter> filters) {
        List<Object> ids = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", filters.toArray(new QFilter[0]), "number")) {
            ids.add(row.get("id"));
        }
        return ids;
    }
}
