/*
 * Loads material inventory records for groups of material masters per inventory organization, then
 * lets callers look up one record by organization and master id. batchGetMaterialInvInfo builds
 * the nested map once, and getMaterialByRes reads it with null checks at both levels.
 */
package kd.bd.mpdm.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料库存信息
 */
public class MaterialInvInfoHelper {

    public static final String ENTITY = "bd_materialinventoryinfo";

    /**
     * @param orgMasterMap 库存组织id -> 物料主档id
     * @return 库存组织id -> 物料主档id -> 物料库存信息
     */
    public static Map<Long, Map<Long, DynamicObject>> batchGetMaterialInvInfo(Map<Long, List<Long>> orgMasterMap) {
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>(16);
        // One cache load per organization; orgMasterMap must not be null, and an org with no
        // matching records still gets an empty inner map.
        for (Map.Entry<Long, List<Long>> orgMasters : orgMasterMap.entrySet()) {
            QFilter filter = new QFilter("createorg", "=", orgMasters.getKey());
            filter.and(new QFilter("masterid", "in", orgMasters.getValue()));
            Map<Long, DynamicObject> masterInv = new HashMap<>(16);
            for (DynamicObject inv : BusinessDataServiceHelper.loadFromCache(ENTITY, "masterid,createorg,enablelot",
                new QFilter[] {filter}).values()) {
                // Keyed by the master's primary key cast to Long; if two records share a master,
                // the one iterated later wins.
                masterInv.put((Long)inv.getDynamicObject("masterid").getPkValue(), inv);
            }
            result.put(orgMasters.getKey(), masterInv);
        }
        return result;
    }

    public static DynamicObject getMaterialByRes(Map<Long, Map<Long, DynamicObject>> res, Long orgId, Long masterId) {
        // Returns null when the result, the org or the master is absent.
        Map<Long, DynamicObject> masterInv = res == null ? null : res.get(orgId);
        return masterInv == null ? null : masterInv.get(masterId);
    }
}
