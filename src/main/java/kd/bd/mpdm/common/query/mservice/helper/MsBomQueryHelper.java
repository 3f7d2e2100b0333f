/*
 * Reads production BOMs from the cache in four ways: one BOM by id, selected properties by id set,
 * BOM entries by entry id, and the single BOM to expand for a material in an organisation. The
 * last method either takes the BOM named on the production version, or filters audited, enabled
 * BOMs of the allowed types. It then picks one BOM by version dates, auxiliary property and
 * configuration code.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产BOM查询
 */
public class MsBomQueryHelper {

    public static final String ENTITY = "pdm_mftbom";

    public static DynamicObject getDataCacheByID(Object bomId) {
        if (bomId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(bomId, ENTITY);
    }

    public static Map<Object, DynamicObject> getBomDataBySelectPropertirs(Set<Object> bomIds, String selectProperties) {
        if (bomIds == null || bomIds.isEmpty()) {
            return new HashMap<>(0);
        }
        return BusinessDataServiceHelper.loadFromCache(ENTITY, selectProperties,
            new QFilter[] {new QFilter("id", "in", bomIds)});
    }

    /**
     * @return BOM分录id -> BOM分录
     */
    public static Map<Long, DynamicObject> getBomEntryFromCache(Set<Long> bomEntryIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (bomEntryIds == null || bomEntryIds.isEmpty()) {
            return result;
        }
        // The filter matches any BOM that contains a requested entry, but each BOM comes back with
        // all its entries. The loop therefore keeps only the requested entry ids.
        Map<Object, DynamicObject> boms = BusinessDataServiceHelper.loadFromCache(ENTITY, "id,entry",
            new QFilter[] {new QFilter("entry.id", "in", bomEntryIds)});
        for (DynamicObject bom : boms.values()) {
            for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
                if (bomEntryIds.contains(entry.getLong("id"))) {
                    result.put(entry.getLong("id"), entry);
                }
            }
        }
        return result;
    }

    /**
     * 取物料在生产组织下的有效BOM：已审核、可用，BOM类型属于事务类型的BOM类型，展开日期在BOM版本有效期内，
     * 辅助属性、配置号与工单一致；生产版本指定了BOM时取该BOM。多个时取版本生效日期最晚的。
     *
     * @param material 物料（主档）
     */
    public static DynamicObject getBomFromCache(DynamicObject material, Long orgId, DynamicObject manuVersion,
        Set<Long> bomTypeIds, Date expandDate, String selectProperties, String orderBy, DynamicObject auxproperty,
        Long configCode) {
        // A BOM named on the production version is returned as is, skipping the type, date,
        // auxiliary-property and configuration checks below.
        if (manuVersion != null && manuVersion.getDynamicObject("bom") != null) {
            return getDataCacheByID(manuVersion.getDynamicObject("bom").getPkValue());
        }
        // Matches on material.masterid, so the material argument must be the master record.
        QFilter filter = new QFilter("material.masterid", "=", material.getPkValue());
        filter.and(new QFilter("createorg", "=", orgId));
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        // A null type set means any BOM type is allowed; an empty set is still applied as a
        // filter.
        if (bomTypeIds != null) {
            filter.and(new QFilter("type", "in", bomTypeIds));
        }
        Map<Object, DynamicObject> boms = BusinessDataServiceHelper.loadFromCache(ENTITY,
            selectProperties + ",version,auxproperty,configuredcode", new QFilter[] {filter});
        DynamicObject best = null;
        Date bestDate = null;
        for (DynamicObject bom : boms.values()) {
            DynamicObject version = bom.getDynamicObject("version");
            Date effect = version == null ? null : version.getDate("effectdate");
            Date invalid = version == null ? null : version.getDate("invaliddate");
            // A BOM passes when effect <= expandDate < invalid. A missing bound is treated as
            // open, and a null expandDate skips this check.
            if (expandDate != null && ((effect != null && expandDate.before(effect))
                || (invalid != null && !expandDate.before(invalid)))) {
                continue;
            }
            // Auxiliary properties must match by id, and null only matches null.
            if (!sameId(bom.getDynamicObject("auxproperty"), auxproperty)) {
                continue;
            }
            // A null or zero configuration code accepts any BOM.
            if (configCode != null && configCode != 0L && bom.getLong("configuredcode_id") != configCode) {
                continue;
            }
            // The first BOM that passes is taken. It is replaced by any later one whose effective
            // date is non-null and after the current best's, or when the current best has no date.
            // If nothing passes, null is returned.
            if (best == null || (effect != null && (bestDate == null || effect.after(bestDate)))) {
                best = bom;
                bestDate = effect;
            }
        }
        return best;
    }

    private static boolean sameId(DynamicObject a, DynamicObject b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getPkValue().equals(b.getPkValue());
    }
}
