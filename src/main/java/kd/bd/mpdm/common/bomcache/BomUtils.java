/*
 * Memoizes, per thread, the control strategy of each BOM entity and the org filter for each
 * entity, org and strategy combination, so repeated lookups within one check reach the platform
 * once. The maps live in ThreadLocals and keep their entries until the two remove methods run, so
 * callers must call them after use or a pooled thread keeps stale values.
 */
package kd.bd.mpdm.common.bomcache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * BOM的控制策略与组织过滤条件，在一次校验内按BOM实体(及组织)缓存，用完由调用方移除
 */
public class BomUtils {

    /** 全局共享 **/
    private static final String CTRL_GLOBAL_SHARE = "5";

    private static final ThreadLocal<Map<String, String>> CTRL_STRATEGY_CACHE = ThreadLocal.withInitial(HashMap::new);

    private static final ThreadLocal<Map<String, QFilter>> ORG_FILTER_CACHE = ThreadLocal.withInitial(HashMap::new);

    private BomUtils() {
    }

    /**
     * BOM实体的控制策略
     */
    public static String getBomCtrlStrategyCache(String entityKey) {
        // If getBdCtrlStrategy returns null, computeIfAbsent stores nothing and the next call
        // queries again.
        return CTRL_STRATEGY_CACHE.get().computeIfAbsent(entityKey, BaseDataServiceHelper::getBdCtrlStrategy);
    }

    /**
     * 创建组织可见的BOM的组织过滤条件；全局共享时不按组织过滤，返回null
     */
    public static QFilter getBomOrgFilterCache(DynamicObject createOrg, String entityKey, String ctrlStrategy) {
        // Under the global share strategy "5" no filter applies and nothing is cached, so callers
        // must handle null.
        if (CTRL_GLOBAL_SHARE.equals(ctrlStrategy)) {
            return null;
        }
        long orgId = createOrg.getLong("id");
        // The strategy is part of the key, although the filter is built only from entity and org;
        // entity "E", org 1001 and strategy "2" give "E_1001_2".
        String key = entityKey + "_" + orgId + "_" + ctrlStrategy;
        return ORG_FILTER_CACHE.get().computeIfAbsent(key, k -> BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId));
    }

    public static void removeBomCtrlStrategyCeche() {
        CTRL_STRATEGY_CACHE.remove();
    }

    public static void removeBomOrgFilterCeche() {
        ORG_FILTER_CACHE.remove();
    }
}
