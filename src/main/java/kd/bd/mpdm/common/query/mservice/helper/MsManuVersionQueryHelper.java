/*
 * Loads production versions from the cache by a set of ids; a null or empty set returns an empty
 * map without a lookup.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产版本查询
 */
public class MsManuVersionQueryHelper {

    public static final String ENTITY = "mpdm_manuversion";

    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> idSet) {
        if (idSet == null || idSet.isEmpty()) {
            return new HashMap<>(0);
        }
        return BusinessDataServiceHelper.loadFromCache(idSet.toArray(), ENTITY);
    }
}
