/*
 * Reads planning-scope data for manufacturing. It covers whether the planning-scope parameter is
 * on, each material's default planning-scope row with its inbound org, warehouse and location, and
 * the supply networks referenced by material plan info. validateAfterMaterialChanged uses
 * preloaded plan info and supply networks to reject INTER_ASSIST materials that have no enabled
 * network. getBatchDefSupplierInfoConsiderInterAssist builds a supply-info map by parameter key.
 * setStockEntryWarehouseByPlanScopeSer reads OrderBaseData's supply infos by a concatenated id key
 * to fill list entries.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 计划范围：物料计划范围（msplan_matplanscop）给出的入库组织、仓库、仓位与计划范围，及内协件的供应网络
 */
public class PlanScopeHelper {

    /** 物料属性：内协件 */
    private static final String INTER_ASSIST = "10060";

    /**
     * 计划范围参数是否启用
     */
    public static boolean isUsePlanscope() {
        // Anything other than Boolean TRUE from the remote service, including null, counts as
        // disabled.
        Object enable = DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanScopeService",
            "isEnablePlanScope", new Object[] {});
        return Boolean.TRUE.equals(enable);
    }

    public static Map<Long, Map<String, Object>> getMaterialInwareInfo(Long orgId, Long entrustdeptId,
        Set<Long> masterIds) {
        // A null or zero entrusted department falls back to the order organization.
        Long planOrgId = entrustdeptId == null || entrustdeptId == 0L ? orgId : entrustdeptId;
        return getMaterialInwareInfo(planOrgId, masterIds);
    }

    /**
     * 取物料在组织下的默认计划范围行（未启用计划范围时为空）
     *
     * @return 物料主档id -> {planscope, inwarorg, inwarehouse, inwarelocation}（各为id）
     */
    public static Map<Long, Map<String, Object>> getMaterialInwareInfo(Long orgId, Set<Long> masterIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        // Returns empty without querying when no materials are given or planning scope is off; the
        // parameter is checked on every call.
        if (masterIds == null || masterIds.isEmpty() || !isUsePlanscope()) {
            return result;
        }
        QFilter filter = new QFilter("createorg", "=", orgId);
        filter.and(new QFilter("material", "in", masterIds));
        Map<Object, DynamicObject> scopes = BusinessDataServiceHelper.loadFromCache("msplan_matplanscop",
            "createorg,material,entrymatplanscop", new QFilter[] {filter});
        for (DynamicObject scope : scopes.values()) {
            DynamicObject material = scope.getDynamicObject("material");
            DynamicObjectCollection rows = scope.getDynamicObjectCollection("entrymatplanscop");
            if (material == null || rows.isEmpty()) {
                continue;
            }
            // The first row is the fallback when none is flagged default; the first default row
            // wins.
            DynamicObject row = rows.get(0);
            for (DynamicObject r : rows) {
                if (r.getBoolean("isdefault")) {
                    row = r;
                    break;
                }
            }
            Map<String, Object> info = new HashMap<>(4);
            // Missing references are stored as 0L through idOf, not as null.
            info.put("planscope", idOf(row.getDynamicObject("planscope")));
            info.put("inwarorg", idOf(row.getDynamicObject("inwarorg")));
            info.put("inwarehouse", idOf(row.getDynamicObject("inwarehouse")));
            info.put("inwarelocation", idOf(row.getDynamicObject("inwarelocation")));
            // If several scope records share a material, the last one iterated overwrites the
            // others.
            result.put((Long)material.getPkValue(), info);
        }
        return result;
    }

    /**
     * 物料计划信息上引用的供应网络
     *
     * @return 供应网络id -> 供应网络
     */
    public static Map<Object, DynamicObject> getSupplynetworkMap(Collection<DynamicObject> planInfos) {
        Set<Object> ids = new HashSet<>(16);
        for (DynamicObject planInfo : planInfos) {
            DynamicObject network = planInfo.getDynamicObject("supplynetwork");
            if (network != null) {
                ids.add(network.getPkValue());
            }
        }
        if (ids.isEmpty()) {
            return new HashMap<>(0);
        }
        // The set collapses networks shared by several plan infos, so each id is loaded once.
        return BusinessDataServiceHelper.loadFromCache(ids.toArray(), "msplan_supplynetwork");
    }

    /**
     * 分录物料为内协件时，其计划组织（委外供应时为受托加工组织）下的物料计划信息须设置可用的供应网络
     *
     * @return 错误信息，无错误时为空串
     */
    public static String validateAfterMaterialChanged(DynamicObject entry, DynamicObject material,
        Map<Long, Map<Object, DynamicObject>> orgPlanMaterialMap, Map<Object, DynamicObject> supplynetworkMap,
        DynamicObject mftOrg, DynamicObject entrustdept) {
        if (material == null || material.getDynamicObject("masterid") == null) {
            return "";
        }
        // Supply rule C with an entrusted department checks that department's plan data; otherwise
        // the manufacturing org's plan data is checked.
        DynamicObject planOrg = "C".equals(entry.getString("supplyrule")) && entrustdept != null ? entrustdept : mftOrg;
        if (planOrg == null) {
            return "";
        }
        Map<Object, DynamicObject> planMaterialMap = orgPlanMaterialMap.get(planOrg.getLong("id"));
        DynamicObject master = material.getDynamicObject("masterid");
        DynamicObject planInfo = planMaterialMap == null ? null : planMaterialMap.get(master.getPkValue());
        // Only materials whose plan info has the INTER_ASSIST attribute need a network; a material
        // without plan info in that org passes.
        if (planInfo == null || !INTER_ASSIST.equals(planInfo.getString("materialattr"))) {
            return "";
        }
        DynamicObject network = planInfo.getDynamicObject("supplynetwork");
        DynamicObject fullNetwork = network == null ? null : supplynetworkMap.get(network.getPkValue());
        // A network absent from supplynetworkMap, or one whose enable is not 1, fails; the message
        // gives the entry seq and the master number.
        if (fullNetwork == null || !"1".equals(fullNetwork.getString("enable"))) {
            return String.format(ResManager.loadKDString("第%1$s行物料[%2$s]为内协件，其物料计划信息没有可用的供应网络。",
                "PlanScopeHelper_0", "bd-mpdm-common", new Object[0]), entry.getInt("seq"), master.getString("number"));
        }
        return "";
    }

    private static Long idOf(DynamicObject obj) {
        return obj == null ? 0L : (Long)obj.getPkValue();
    }

    /**
     * 批量取子项的默认供货信息：物料在组织下的默认计划范围行给出的入库组织、仓库、仓位（未启用计划范围时为空）
     *
     * @param params 物料+组织+生产版本 -> [BOM子项, 物料生产信息, 组织, 内协类型, 生产版本]
     * @return 同一键 -> {supplyorg, warehouse, location}（各为id）
     */
    public static Map<String, Map<String, Long>> getBatchDefSupplierInfoConsiderInterAssist(
        Map<String, LinkedList<Object>> params) {
        Map<String, Map<String, Long>> result = new HashMap<>(16);
        for (Map.Entry<String, LinkedList<Object>> param : params.entrySet()) {
            // Only the plan info at index 1 and the org at index 2 of each parameter list are
            // read.
            DynamicObject materialMftInfo = (DynamicObject)param.getValue().get(1);
            DynamicObject org = (DynamicObject)param.getValue().get(2);
            if (materialMftInfo == null || org == null || materialMftInfo.getDynamicObject("masterid") == null) {
                continue;
            }
            Long masterId = (Long)materialMftInfo.getDynamicObject("masterid").getPkValue();
            Set<Long> masterIds = new HashSet<>(1);
            masterIds.add(masterId);
            // Each key runs its own planning-scope query, which includes a call to the parameter
            // service.
            Map<String, Object> inware = getMaterialInwareInfo((Long)org.getPkValue(), masterIds).get(masterId);
            // Keys without a planning-scope row are left out of the result.
            if (inware != null) {
                Map<String, Long> info = new HashMap<>(4);
                info.put("supplyorg", (Long)inware.get("inwarorg"));
                info.put("warehouse", (Long)inware.get("inwarehouse"));
                info.put("location", (Long)inware.get("inwarelocation"));
                result.put(param.getKey(), info);
            }
        }
        return result;
    }

    /**
     * 按默认供货信息设置清单分录的供货组织、仓库、仓位（有值的才设置）
     */
    public static void setStockEntryWarehouseByPlanScopeSer(OrderBaseData baseData, DynamicObject stockEntry,
        DynamicObject orderEntry, DynamicObject org, DynamicObject materialMftInfo, DynamicObject bomEntry) {
        // Does nothing when no supply info has been set.
        if (baseData.getSupplyInfos() == null || materialMftInfo == null) {
            return;
        }
        DynamicObject manuVersion = orderEntry.getDynamicObject("manuversion");
        // The three ids are joined without a separator: material info 12, org 3 and no version
        // give "1230".
        String key = String.valueOf(materialMftInfo.getLong("id")) + org.getPkValue()
            + (manuVersion == null ? 0L : manuVersion.getLong("id"));
        Map<String, Long> info = baseData.getSupplyInfos().get(key);
        if (info == null) {
            return;
        }
        setIfNotEmpty(stockEntry, "supplyorgid", info.get("supplyorg"));
        setIfNotEmpty(stockEntry, "warehouseid", info.get("warehouse"));
        setIfNotEmpty(stockEntry, "location", info.get("location"));
    }

    private static void setIfNotEmpty(DynamicObject stockEntry, String field, Long id) {
        // Zero ids, which idOf uses for missing references, are skipped so that any existing value
        // is kept.
        if (id != null && id != 0L) {
            stockEntry.set(field, id);
        }
    }
}
