/*
 * Static helpers used while building component lists. They index work orders by id into a shared
 * OrderBaseData, flag list headers that hold jump-level rows, and copy supply organization,
 * warehouse, location, issue mode and backflush onto a list entry. That data comes either from
 * material manufacturing info or from a BOM entry. The two copy methods write the same five entry
 * fields and differ only in their source field names, so the one called last on an entry decides
 * the values.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生成组件清单的公共方法
 */
public class CreateStockUtils {

    /**
     * 把要生成清单的工单放入基础数据，生成时只查一次
     */
    public static void putOrderMap(List<DynamicObject> orderList, OrderBaseData baseData, String stockName) {
        // Null orders are skipped; a later order with the same id replaces an earlier one in the
        // map.
        for (DynamicObject order : orderList) {
            if (order != null) {
                baseData.getOrderMap().put(order.getLong("id"), order);
            }
        }
    }

    /**
     * 清单是否含跳层行：有跳层子项的清单表头"isstep"为是
     */
    public static void setIsStep(List<DynamicObject> stocks) {
        for (DynamicObject stock : stocks) {
            boolean isStep = false;
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                // Once any entry is a jump-level row the flag stays true; an empty entry
                // collection leaves it false.
                isStep = isStep || stockEntry.getBoolean("isjumplevel");
            }
            stock.set("isstep", isStep);
        }
    }

    /**
     * 用料来源=物料生产信息时，按生产信息带出供货组织、仓库、仓位、发料方式与倒冲
     */
    public static void setStockEntryByMftInfoExPandWarehouse(DynamicObject stockEntry, DynamicObject materialMftInfo) {
        if (materialMftInfo == null) {
            return;
        }
        stockEntry.set("supplyorgid", materialMftInfo.get("supplyorgunitid"));
        stockEntry.set("warehouseid", materialMftInfo.get("warehouse"));
        stockEntry.set("location", materialMftInfo.get("location"));
        stockEntry.set("issuemode", materialMftInfo.get("issuemode"));
        stockEntry.set("isbackflush", materialMftInfo.get("isbackflush"));
    }

    /**
     * 用料来源=BOM时，按BOM子项带出供货组织、仓库、仓位、发料方式与倒冲
     */
    public static void setStockEntryByBomInfoExPandWarehouse(DynamicObject stockEntry, DynamicObject bomEntry) {
        if (bomEntry == null) {
            return;
        }
        stockEntry.set("supplyorgid", bomEntry.get("entrysupplyorg"));
        stockEntry.set("warehouseid", bomEntry.get("entrywarehouse"));
        stockEntry.set("location", bomEntry.get("entrylocation"));
        stockEntry.set("issuemode", bomEntry.get("entryissuemode"));
        stockEntry.set("isbackflush", bomEntry.get("entrybackflushtype"));
    }
}
