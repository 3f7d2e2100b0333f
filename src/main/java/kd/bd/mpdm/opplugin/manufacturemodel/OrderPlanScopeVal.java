/*
 * Checks the plan scope of production and outsourced production order entries, after first filling
 * in missing plan scope and inbound warehouse data. setPlanScopeInfo runs before any check and
 * writes the default inbound organization, warehouse, location and plan scope into entries that
 * lack them, so the checks see the filled values. validate then groups each order's entry material
 * master ids by supply rule. Rule C entries are looked up under the entrusted processing
 * department, and all other entries under the order organization. The loaded material plan and
 * supply network data go with each entry to PlanScopeHelper, and its messages are joined into one
 * error per order.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.PlanScopeHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产订单计划范围校验
 *
 */
public class OrderPlanScopeVal extends AbstractValidator {

    @Override
    public void validate() {

        // 1.仅处理生产工单、委外工单
        if (!"pom_mftorder".equals(this.entityKey) && !"om_mftorder".equals(this.entityKey)) {
            return;
        }

        setPlanScopeInfo(); // 填充计划范围

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntiy : dataEntities) {

            DynamicObject obj = dataEntiy.getDataEntity();

            DynamicObject entrustdept = obj.getDynamicObject("entrustdept");
            DynamicObject mtfOrg = obj.getDynamicObject("org");

            DynamicObjectCollection treeentrys = obj.getDynamicObjectCollection("treeentryentity");

            // 1 取出组织，委托加工厂ID 查询占位计划
            Set<Long> masterIdSet = new HashSet<>(16);
            Set<Long> entrustSet = new HashSet<>(16);

            // 2 获取分录下的物料ID
            for (DynamicObject entry : treeentrys) {

                DynamicObject material = entry.getDynamicObject("material");
                String supplyrule = entry.getString("supplyrule");
                // Rule C ids are collected only when the order has an entrusted department, and
                // other rules only when it has an organization, so the later getLong calls on
                // those objects are reached only when they are non-null. Entries without material
                // go into neither set.
                if ("C".equals(supplyrule) && entrustdept != null && material != null) {

                    entrustSet.add((Long)material.getDynamicObject("masterid").getPkValue());
                }

                if (!"C".equals(supplyrule) && mtfOrg != null && material != null) {
                    masterIdSet.add((Long)material.getDynamicObject("masterid").getPkValue());
                }
            }

            // 占位物料信息
            Map<Long, Map<Object, DynamicObject>> orgplanMaterialMap = new HashMap<>(16);

            // 网络信息
            Map<Object, DynamicObject> supplynetworkMap = new HashMap<>(16);

            // 委托加工工厂
            if (!entrustSet.isEmpty()) {
                // A query is made only for a non-empty set, so an order whose entries all lack
                // material loads no plan data.
                Map<Object, DynamicObject> planMaterialMap =
                    MaterialPlanQueryHelper.getDataCacheByMaterialSet(entrustSet, entrustdept.getLong("id"));

                orgplanMaterialMap.put(entrustdept.getLong("id"), planMaterialMap);
                // 获取供应网络信息
                supplynetworkMap.putAll(PlanScopeHelper.getSupplynetworkMap(planMaterialMap.values()));
            }

            if (!masterIdSet.isEmpty()) {
                Map<Object, DynamicObject> planMaterialMap =
                    MaterialPlanQueryHelper.getDataCacheByMaterialSet(masterIdSet, mtfOrg.getLong("id"));

                orgplanMaterialMap.put(mtfOrg.getLong("id"), planMaterialMap);
                supplynetworkMap.putAll(PlanScopeHelper.getSupplynetworkMap(planMaterialMap.values()));
            }

            StringBuilder sbInfo = new StringBuilder();

            // 再遍历一次分录
            for (int i = 0; i < treeentrys.size(); i++) {
                DynamicObject entry = treeentrys.get(i);
                DynamicObject material = entry.getDynamicObject("material");

                // Every entry, including one without material, goes to the helper with both maps
                // and both organizations. An empty string means the entry passed.
                String errorInfo = PlanScopeHelper.validateAfterMaterialChanged(entry, material, orgplanMaterialMap,
                    supplynetworkMap, mtfOrg, entrustdept);

                if (!"".equals(errorInfo)) {
                    sbInfo.append(errorInfo);
                }
            }
            // The errors of all entries of an order are added as one message, appended without a
            // separator.
            if (!"".equals(sbInfo.toString())) {
                addErrorMessage(dataEntiy, sbInfo.toString());
            }
        }

    }

    /**
     * 填充计划范围
     */
    private void setPlanScopeInfo() {

        // Uses two passes over all orders, so that each lookup table is loaded once for the whole
        // batch rather than once per order.
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // 组织-物料主档id
        Map<Long, Set<Long>> orgMaterialIdMap = new HashMap<>(16);

        for (ExtendedDataEntity extendedData : dataEntities) {

            DynamicObject order = extendedData.getDataEntity();
            Long orgid = order.get("org") == null ? 0L : order.getDynamicObject("org").getLong("id");
            Long entrustdeptid = order.get("entrustdept") == null ? 0L : order.getDynamicObject("entrustdept").getLong("id");
            // The lookup organization is the entrusted department when there is one, else the
            // order organization. For example, org 100 with no department gives 100, and with
            // department 200 gives 200; when both are absent it gives 0.
            Long isOrgId = "0".equals(entrustdeptid.toString()) ? orgid : entrustdeptid;
            DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("treeentryentity");

            for (DynamicObject orderEntry : orderEntrys) {

                DynamicObject material = orderEntry.getDynamicObject("material");

                if (material == null) {
                    continue;
                }

                Long masterId = material.getDynamicObject("masterid").getLong("id");

                // An entry that already has both an inbound organization and a plan scope needs no
                // lookup. If either one is missing, its master id joins the query set.
                if (orderEntry.get("inwardept") != null && orderEntry.get("planscope") != null) {
                    continue;
                }

                orgMaterialIdMap.computeIfAbsent(isOrgId, k -> new HashSet<>(10)).add(masterId);
            }

        }

        Map<Long, Map<Long, Map<String, Object>>> orgMasterPlanScopeInfoMap = new HashMap<>(16);

        Set<Long> planScopeSet = new HashSet<>(16);
        Set<Long> inwardeptSet = new HashSet<>(16);
        Set<Long> warehouseSet = new HashSet<>(16);
        Set<Long> locationSet = new HashSet<>(16);

        for (Map.Entry<Long, Set<Long>> m : orgMaterialIdMap.entrySet()) {
            Long orgId = m.getKey();
            Set<Long> masterIdSet = m.getValue();
            // The result is keyed by material master id, and null values are skipped when the id
            // sets are gathered.
            Map<Long, Map<String, Object>> mtfMessage = PlanScopeHelper.getMaterialInwareInfo(orgId, masterIdSet);

            for (Map.Entry<Long, Map<String, Object>> mftInfo : mtfMessage.entrySet()) {
                Map<String, Object> mftInfoMap = mftInfo.getValue();

                if (mftInfoMap != null) {
                    planScopeSet.add((Long)mftInfoMap.get("planscope"));
                    inwardeptSet.add((Long)mftInfoMap.get("inwarorg"));
                    warehouseSet.add((Long)mftInfoMap.get("inwarehouse"));
                    locationSet.add((Long)mftInfoMap.get("inwarelocation"));
                }
            }

            orgMasterPlanScopeInfoMap.put(orgId, mtfMessage);
        }

        // Each table is loaded once with all collected ids, and only the listed fields are read.
        Map<Object, DynamicObject> planscopeMap =
            BusinessDataServiceHelper.loadFromCache("msplan_planscope", "number,type",
                new QFilter[] {new QFilter("id", "in", planScopeSet)});

        Map<Object, DynamicObject> inwardeptMap =
            BusinessDataServiceHelper.loadFromCache("bos_org", "number,fisaccounting",
                new QFilter[] {new QFilter("id", "in", inwardeptSet)});

        Map<Object, DynamicObject> warehouseMap =
            BusinessDataServiceHelper.loadFromCache("bd_warehouse", "number,isopenlocation",
                new QFilter[] {new QFilter("id", "in", warehouseSet)});

        Map<Object, DynamicObject> locationMap = BusinessDataServiceHelper.loadFromCache("bd_location", "number",
            new QFilter[] {new QFilter("id", "in", locationSet)});

        for (ExtendedDataEntity extendedData : dataEntities) {

            DynamicObject order = extendedData.getDataEntity();
            Long orgid = order.get("org") == null ? 0L : order.getDynamicObject("org").getLong("id");
            Long entrustdeptid = order.get("entrustdept") == null ? 0L : order.getDynamicObject("entrustdept").getLong("id");
            Long isOrgId = "0".equals(entrustdeptid.toString()) ? orgid : entrustdeptid;

            Map<Long, Map<String, Object>> masterInwarehoseInfoMap = orgMasterPlanScopeInfoMap.get(isOrgId);

            // An order whose lookup organization had no entries needing data has no info map and
            // is skipped.
            if (masterInwarehoseInfoMap == null) {
                continue;
            }

            DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("treeentryentity");

            for (DynamicObject orderEntry : orderEntrys) {

                DynamicObject material = orderEntry.getDynamicObject("material");

                if (material == null) {
                    continue;
                }

                Long masterId = material.getDynamicObject("masterid").getLong("id");
                Map<String, Object> inwarehoseInfoMap = masterInwarehoseInfoMap.get(masterId);

                if (inwarehoseInfoMap != null) {

                    // When the inbound organization is empty, the warehouse and location are set
                    // with it from the same info, and any values already there are replaced. An id
                    // that is not found in its loaded table sets the field to null.
                    if (orderEntry.get("inwardept") == null) {
                        orderEntry.set("inwardept", inwardeptMap.get(inwarehoseInfoMap.get("inwarorg")));
                        orderEntry.set("warehouse", warehouseMap.get(inwarehoseInfoMap.get("inwarehouse")));
                        orderEntry.set("location", locationMap.get(inwarehoseInfoMap.get("inwarelocation")));
                    }

                    // The plan scope is filled on its own, and only when it is empty.
                    if (orderEntry.get("planscope") == null) {
                        orderEntry.set("planscope", planscopeMap.get(inwarehoseInfoMap.get("planscope")));
                    }
                }
            }
        }

    }

}
