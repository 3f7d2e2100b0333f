/*
 * Finds material plan records for the given material masters in one planning organisation. It
 * loads them from the cache by masterid and createorg and keys the result by master id. The
 * single-material method wraps the set version with a one-element set and picks that material's
 * entry out of the result.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料计划信息查询：按物料（主档）和计划组织（createorg）
 */
public class MaterialPlanQueryHelper {

    public static final String ENTITY = "mpdm_materialplan";

    public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject org) {
        if (material == null || org == null) {
            return null;
        }
        Set<Long> ids = new HashSet<>(1);
        // Casts the primary key to Long, so the material must be a master record with a Long id.
        // The same id is also the key used to read the result map.
        ids.add((Long)material.getPkValue());
        return getDataCacheByMaterialSet(ids, (Long)org.getPkValue()).get(material.getPkValue());
    }

    /**
     * @return 物料主档id -> 该组织的物料计划信息
     */
    public static Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> materialIds, Long orgId) {
        Map<Object, DynamicObject> result = new HashMap<>(16);
        // A null or empty id set returns an empty map without any cache lookup.
        if (materialIds == null || materialIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("masterid", "in", materialIds);
        filter.and(new QFilter("createorg", "=", orgId));
        Map<Object, DynamicObject> plans = BusinessDataServiceHelper.loadFromCache(ENTITY,
            "masterid,createorg,materialattr,supplynetwork,yield", new QFilter[] {filter});
        for (DynamicObject plan : plans.values()) {
            DynamicObject master = plan.getDynamicObject("masterid");
            if (master != null) {
                // Keyed by the master's primary key. If one master has several plans in the
                // organisation, the last one read wins; plans with no master are dropped.
                result.put(master.getPkValue(), plan);
            }
        }
        return result;
    }
}
