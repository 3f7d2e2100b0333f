/*
 * Fills default inbound department, planning scope, warehouse and location on the tree entries of
 * converted bills, one bill at a time. afterFieldMapping gathers each bill's material master ids
 * and asks PlanScopeHelper for inbound info keyed by master id, using the bill's org and entrusted
 * department. setDefaultValue then writes only into fields the mapping left empty.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.PlanScopeHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

/**
 * @Description 按物料为目标单分录填充入库组织、计划范围和仓库默认值
 */
public class OrderInwarehouseInfoBotp extends AbstractConvertPlugIn {


    /**
     * 在字段映射之后
     * @param e 事件参数
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = getTgtMainType().toString();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        Map<Long, Set<Object>> orgMaterialIdMap = new HashMap<>(entitys.length);
        // Created once and never cleared, so each bill's lookup also includes the materials of the
        // bills before it; results are still read by each entry's own master id.
        Set<Long> masterIdSet = new HashSet<>(8);
        for (int i = 0; i < entitys.length; i++) {
            ExtendedDataEntity entity = entitys[i];
            DynamicObject order = entity.getDataEntity();
            // A missing org or entrusted department is passed to the lookup as 0.
            Long orgid = order.get("org") == null ? 0L : order.getDynamicObject("org").getLong("id");
            Long entrustdeptid = order.get("entrustdept") == null ? 0L : order.getDynamicObject("entrustdept").getLong("id");
            DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntrys) {
                DynamicObject material = orderEntry.getDynamicObject("materielmasterid");
                if (material == null) continue;
                masterIdSet.add(material.getLong("id"));
                orgMaterialIdMap.computeIfAbsent(orgid, k -> new HashSet<>(10)).add(material.getPkValue());
            }
            Map<Long, Map<String, Object>> mtfMessage = PlanScopeHelper.getMaterialInwareInfo(orgid, entrustdeptid, masterIdSet);
            setDefaultValue(entity, mtfMessage);
        }

    }

    /**
     * Does nothing for a bill without an org; entries without a material, or whose material has no
     * looked-up info, are skipped.
     */
    private void setDefaultValue(ExtendedDataEntity entity, Map<Long, Map<String, Object>> mtfMessage) {
        DynamicObject obj = entity.getDataEntity();
        DynamicObject bizOrg = obj.getDynamicObject("org");
        if (bizOrg != null) {
            DynamicObjectCollection treeentryentity = obj.getDynamicObjectCollection("treeentryentity");
            if (treeentryentity != null && !treeentryentity.isEmpty()) {
                for (DynamicObject entry : treeentryentity) {
                    DynamicObject masterid = entry.getDynamicObject("materielmasterid");
                    if (masterid == null) {
                        continue;
                    }
                    Map<String, Object> map = mtfMessage.get(masterid.getLong("id"));
                    if (map == null) {
                        continue;
                    }
                    // Each default applies only when the mapped value is empty and is written
                    // through the _id property, so only the id is set.
                    if (entry.get("inwardept") == null) {
                        entry.set("inwardept_id", map.get("inwarorg"));
                    }
                    if (entry.get("planscope") == null) {
                        entry.set("planscope_id", map.get("planscope"));
                    }
                    // The location is written together with the warehouse, and only when no
                    // warehouse was mapped, so a mapped warehouse keeps its mapped location.
                    if (entry.get("warehouse") == null) {
                        entry.set("warehouse_id", map.get("inwarehouse"));
                        entry.set("location_id", map.get("inwarelocation"));
                    }
                }
            }
        }
    }
}
