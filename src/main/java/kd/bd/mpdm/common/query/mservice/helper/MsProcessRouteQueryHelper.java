/*
 * Loads process routes from the cache by id, by id set, or by material and organisation. The last
 * method is restricted to audited, enabled routes.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工艺路线查询
 */
public class MsProcessRouteQueryHelper {

    public static final String ENTITY = "pdm_route";

    public static DynamicObject getDataCacheByID(Object routeId) {
        if (routeId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(routeId, ENTITY);
    }

    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> idSet) {
        if (idSet == null || idSet.isEmpty()) {
            return new HashMap<>(0);
        }
        return BusinessDataServiceHelper.loadFromCache(idSet.toArray(), ENTITY);
    }

    /**
     * 物料（生产信息）在生产组织下已审核、可用的工艺路线
     *
     * @return 工艺路线id -> 工艺路线
     */
    public static Object queryRouteMapFromCache(DynamicObject mftMaterial, DynamicObject org, String selectProperties) {
        // Returns null, not an empty map, when the material or the organisation is missing.
        if (mftMaterial == null || org == null) {
            return null;
        }
        QFilter filter = new QFilter("material", "=", mftMaterial.getPkValue());
        filter.and(new QFilter("createorg", "=", org.getPkValue()));
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        // The method is declared to return Object, but the value is the id-to-route map from
        // loadFromCache, so callers must cast it.
        return BusinessDataServiceHelper.loadFromCache(ENTITY, selectProperties, new QFilter[] {filter});
    }
}
