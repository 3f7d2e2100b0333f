/*
 * Loads materials from the cache by id set, either with every property or with a chosen property
 * list filtered by id. A null or empty set returns an empty map without a lookup.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料基本信息查询
 */
public class MaterialQueryHelper {

    public static final String ENTITY = "bd_material";

    /**
     * 按物料id集合取物料（全部属性）
     */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> idSet) {
        if (idSet == null || idSet.isEmpty()) {
            return new HashMap<>(0);
        }
        return BusinessDataServiceHelper.loadFromCache(idSet.toArray(), ENTITY);
    }

    /**
     * 按物料id集合取指定属性
     */
    public static Map<Object, DynamicObject> getDataBySelectProperties(Set<Object> idSet, String selectProperties) {
        if (idSet == null || idSet.isEmpty()) {
            return new HashMap<>(0);
        }
        // Only the fields named in selectProperties are populated on the returned objects.
        return BusinessDataServiceHelper.loadFromCache(ENTITY, selectProperties,
            new QFilter[] {new QFilter("id", "in", idSet)});
    }
}
