/*
 * Loads production transaction types from the cache by id or id set, and tells whether a type is
 * marked as rework.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产事务类型查询
 */
public class TransactionTypeQueryHelper {

    public static final String ENTITY = "mpdm_transactproduct";

    public static DynamicObject getDataCacheByID(Object id) {
        if (id == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY);
    }

    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> idSet) {
        if (idSet == null || idSet.isEmpty()) {
            return new HashMap<>(0);
        }
        return BusinessDataServiceHelper.loadFromCache(idSet.toArray(), ENTITY);
    }

    /**
     * 是否返工类事务类型：事务类型上勾选了返工
     */
    public static boolean isReworkTransType(DynamicObject transactionType) {
        // containsProperty guards against objects loaded without the isrework field: they yield
        // false instead of a failed read. A null type also yields false.
        return transactionType != null && transactionType.containsProperty("isrework")
            && transactionType.getBoolean("isrework");
    }
}
