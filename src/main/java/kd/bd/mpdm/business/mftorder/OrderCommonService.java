/*
 * Shared helpers for manufacturing order bills: load whole bills by entry ids, find the
 * main-product row for an entry, and pick one process route from candidates.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产工单公共服务
 */
public class OrderCommonService {

    /**
     * 取含这些分录的工单（完整数据包）
     */
    public static DynamicObject[] queryManuBills(Set<Long> entryIds, String entityName) {
        if (entryIds == null || entryIds.isEmpty()) {
            return new DynamicObject[0];
        }
        // The first load fetches only the head ids of bills that have any of the entries; the
        // second loads those bills in full by primary key.
        DynamicObject[] heads = BusinessDataServiceHelper.load(entityName, "id",
            new QFilter[] {new QFilter("treeentryentity.id", "in", entryIds)});
        Object[] ids = new Object[heads.length];
        for (int i = 0; i < heads.length; i++) {
            ids[i] = heads[i].getPkValue();
        }
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * 分录的账期信息所在行：联副产品行（pid 非0）取其主产品行，主产品行取自身
     */
    public static DynamicObject matchEntryInfo(DynamicObject entry, DynamicObjectCollection entrys) {
        long pid = entry.getLong("pid");
        // pid 0 marks a main-product row, which is its own source.
        if (pid == 0L) {
            return entry;
        }
        for (DynamicObject row : entrys) {
            if (row.getLong("id") == pid) {
                return row;
            }
        }
        // If no row has the pid, the entry itself is returned.
        return entry;
    }

    /**
     * 从候选工艺路线中取当前已生效、版本生效日期最晚的一条
     */
    public DynamicObject filterByorderBy(Map<Object, DynamicObject> routeMap) {
        // Routes whose version becomes effective after the current time are skipped; routes with
        // no version or no date count as effective.
        Date now = new Date();
        DynamicObject best = null;
        Date bestDate = null;
        for (DynamicObject route : routeMap.values()) {
            DynamicObject version = route.getDynamicObject("version");
            Date effective = version == null ? null : version.getDate("effectivedate");
            if (effective != null && effective.after(now)) {
                continue;
            }
            // Among the rest, the latest date wins. A dated route replaces an undated best, but an
            // undated route is kept only if nothing came before it, so undated, D1, then a later
            // D2 ends with D2. Returns null for an empty map or when every route is future-dated.
            if (best == null || (effective != null && (bestDate == null || effective.after(bestDate)))) {
                best = route;
                bestDate = effective;
            }
        }
        return best;
    }
}
