/*
 * Holds lookup data loaded once for a component-list generation run and shared between its steps:
 * orders by id, per-organization wastage formulas keyed by material master, default supply info,
 * internal suppliers per organization and extension configurations. All maps except supplyInfos
 * start empty; supplyInfos stays null until it is set.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生成组件清单时一次查好的基础数据：工单、组织物料的损耗率公式、默认供货信息、内部供应商、扩展插件配置
 */
public class OrderBaseData {

    /** 工单id -> 工单 */
    private Map<Long, DynamicObject> orderMap = new HashMap<>(16);
    /** 组织id -> (物料主档id -> 损耗率公式) */
    private Map<Long, Object> orgMasterWastMap = new HashMap<>(16);
    /** 物料+组织+生产版本 -> 默认供货信息(供货组织、仓库、仓位的id) */
    private Map<String, Map<String, Long>> supplyInfos;
    /** 组织id -> 内部供应商 */
    private Map<Long, DynamicObject> orgSupplierMap = new HashMap<>(16);
    /** 扩展点(接口.方法) -> 扩展配置(classpath) */
    private Map<String, DynamicObject> expandConfigMap = new HashMap<>(4);

    public Map<Long, DynamicObject> getOrderMap() {
        return orderMap;
    }

    public Map<Long, Object> getOrgMasterWastMap() {
        return orgMasterWastMap;
    }

    public void setOrgMasterWastMap(Map<Long, Object> orgMasterWastMap) {
        this.orgMasterWastMap = orgMasterWastMap;
    }

    /**
     * 组织下物料(主档)的损耗率公式，未设置时为null
     */
    @SuppressWarnings("unchecked")
    public String getOrgMasterWast(Long orgId, Long materialMasterId) {
        // The inner map is stored as Object and cast here; an organization with no map, or a
        // material with no entry, gives null.
        Map<Long, String> masterWast = (Map<Long, String>) orgMasterWastMap.get(orgId);
        return masterWast == null ? null : masterWast.get(materialMasterId);
    }

    public Map<String, Map<String, Long>> getSupplyInfos() {
        return supplyInfos;
    }

    public void setSupplyInfos(Map<String, Map<String, Long>> supplyInfos) {
        this.supplyInfos = supplyInfos;
    }

    public Map<Long, DynamicObject> getOrgSupplierMap() {
        return orgSupplierMap;
    }

    /**
     * 扩展插件配置：启用的 mpdm_expandconfig 记录，按扩展点(编码)取实现类(classpath)
     */
    public Map<String, DynamicObject> getExpandConfigMap() {
        // Loads lazily on first use; when no enabled config exists the map stays empty and the
        // query runs again on every call. A later record with the same number replaces an earlier
        // one.
        if (expandConfigMap.isEmpty()) {
            for (DynamicObject config : QueryServiceHelper.query("mpdm_expandconfig", "number,classpath",
                new QFilter[] {new QFilter("enable", "=", "1")})) {
                expandConfigMap.put(config.getString("number"), config);
            }
        }
        return expandConfigMap;
    }
}
