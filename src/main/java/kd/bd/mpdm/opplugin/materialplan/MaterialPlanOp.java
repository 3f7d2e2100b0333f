/*
 * Runs as the operation plug-in for material plan records. It asks for the fields its hooks and
 * MaterialPlanValidator read, and registers that validator. Before save, submit or audit, it
 * normalizes the lot-size fields by lot policy. After an audit, and only when the
 * isEnablePlanScope service answers true, it copies each audited row's materialattr onto the
 * msplan_matplanscop records with the same createorg and material. Audited rows are grouped by
 * org, scope records are loaded in batches of at most 1000 materials per org, and only records
 * whose attribute changes are saved.
 */
package kd.bd.mpdm.opplugin.materialplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
* @function  物料计划参数服务类
*/
public class MaterialPlanOp extends AbstractOperationServicePlugIn {
    /**
      * 记录日志.
    */
    private static final Log logger = LogFactory.getLog(MaterialPlanOp.class);
    /**
     * 动态周期
     */
    private static final String DYNAMIC_CYCLE = "dynamiccycle";
    /**
     * 固定周期
     */
    private static final String FIXED_PERIOD = "fixedperiod";
    /**
     * 指定周期
     */
    private static final String SPEC_PERIOD = "specifiedperiod";
    /**
     * 批量策略
     */
    private static final String POLICY = "lotpolicy";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("masterid");
        e.getFieldKeys().add("masterid.id");
        e.getFieldKeys().add("masterid.number");
        e.getFieldKeys().add("batchqty");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("createorg.id");
        e.getFieldKeys().add("maxlotsize");
        e.getFieldKeys().add("minlotsize");
        e.getFieldKeys().add("partitionbase");
        e.getFieldKeys().add("manufacturegroup");
        e.getFieldKeys().add("manufacture");
        e.getFieldKeys().add("dynamiccycle");
        e.getFieldKeys().add("fixedperiod");
        e.getFieldKeys().add("specifiedperiod");
        e.getFieldKeys().add("lotpolicy");
        e.getFieldKeys().add("ctrlstrategy");
        e.getFieldKeys().add("materialattr");
        e.getFieldKeys().add("supplynetwork");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataArray = e.getDataEntities();
        String operateKey = e.getOperationKey();
        // Only these three operation keys normalize fields; any other key leaves the entities as
        // entered.
        if ("save".equals(operateKey) || "submit".equals(operateKey) || "audit".equals(operateKey)) {
            for (DynamicObject dyn : dataArray) {
                String lotpolicy = dyn.getString("lotpolicy");
                //按需批量，固定批量，周期批量
                if ("A".equals(lotpolicy)) {
                    // Policy "A" (POLICY_DIRECT in the validator) clears all three period fields,
                    // so no period value survives for this policy.
                    dyn.set("dynamiccycle", 0);
                    dyn.set("fixedperiod", 0);
                    dyn.set("specifiedperiod", 0L);
                } else if ("B".equals(lotpolicy)) {
                    dyn.set("dynamiccycle", 0);
                    dyn.set("fixedperiod", 0);
                    dyn.set("specifiedperiod", 0L);
                    //固定批量：最小批量，最大批量，分割基数=批量数量，分割基数不为0时，使用分割基数，不使用最小批量、最大批量
                    dyn.set("minlotsize", 0);
                    dyn.set("maxlotsize", 0);
                    dyn.set("partitionbase", dyn.getBigDecimal("batchqty"));
                }
            }
        }
    }

    /**
     * 物料计划下，物料属性从内协件变为其他值，
     * 将对应组织下的物料计划范围分录的供应网络置为空；
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if ("audit".equals(operationKey)) {
            // 参数配置已启用
            Boolean enableplanscope = (Boolean) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
                    "IPlanScopeService", "isEnablePlanScope", new Object[0]);
            // The service result is cast to Boolean and unboxed; when plan scope is not enabled,
            // no scope records are read or written.
            if (!enableplanscope) {
                return;
            }
            DynamicObject[] dataEntities = e.getDataEntities();
            // 组织id -> (物料id -> 物料属性)
            Map<Long, Map<Long, String>> map = new HashMap<>();
            for (DynamicObject dynamicObject : dataEntities) {
                DynamicObject createorg = dynamicObject.getDynamicObject("createorg");
                // Rows without a creating org or material are skipped, so they never touch scope
                // records.
                if (createorg != null) {
                    Long createorgId = createorg.getLong("id");
                    DynamicObject material = dynamicObject.getDynamicObject("masterid");
                    if (material != null) {
                        Long materialId = material.getLong("id");
                        String materialattr = dynamicObject.getString("materialattr");
                        // If one audit holds the same org and material twice, the later row's
                        // attribute overwrites the earlier one.
                        Map<Long, String> materialMap = map.computeIfAbsent(createorgId, k -> new HashMap<>());
                        materialMap.put(materialId, materialattr);
                    }
                }
            }
            List<DynamicObject> loads = new ArrayList<>(16);
            Set<Map.Entry<Long, Map<Long, String>>> createOrgIdEntrySet = map.entrySet();
            int count = 0;
            int batch = 1000;
            for (Map.Entry<Long, Map<Long, String>> createOrgIdEntry : createOrgIdEntrySet) {
                Long createOrgId = createOrgIdEntry.getKey();
                Map<Long, String> materialMap = createOrgIdEntry.getValue();
                Set<Long> materialIds = materialMap.keySet();
                Iterator<Long> iterator = materialIds.iterator();
                Set<Long> materials = new HashSet<>(batch);
                QFilter qFilter = new QFilter("createorg", "=", createOrgId);
                // Each pass takes up to batch (1000) ids from the shared iterator; the loop
                // repeats while the last pass filled a whole batch, e.g. 2500 materials give
                // passes of 1000, 1000 and 500.
                do {
                    count = 0;
                    materials.clear();
                    while (iterator.hasNext()) {
                        Long id = iterator.next();
                        count++;
                        materials.add(id);
                        if (count == batch) {
                            break;
                        }
                    }
                    // The org filter and this material filter are passed together, so only scope
                    // records matching both are loaded.
                    QFilter materialFilter = new QFilter("material", "in", materials);
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("msplan_matplanscop",
                            "createorg,material,materialattr,entrymatplanscop,entrymatplanscop.supplynetwork",
                            new QFilter[]{qFilter, materialFilter});
                    loads.addAll(Arrays.asList(dynamicObjects));
                } while (count >= batch);
            }
            if (loads.size() == 0) {
                return;
            }
            List<DynamicObject> needUpdate = new ArrayList<>(16);
            for (DynamicObject dynamicObject : loads) {
                DynamicObject createorg = dynamicObject.getDynamicObject("createorg");
                DynamicObject material = dynamicObject.getDynamicObject("material");
                if (createorg != null && material != null) {
                    Long createorgId = createorg.getLong("id");
                    long materialId = material.getLong("id");
                    String materialattr = dynamicObject.getString("materialattr");
                    Map<Long, String> materialMap = map.getOrDefault(createorgId, new HashMap<>());
                    // Loaded records always come from orgs and materials in map, so these defaults
                    // only guard the lookup; the new value is the audited materialattr.
                    String newValue = materialMap.getOrDefault(materialId, "");
                    // A record whose attribute already equals the audited one is neither changed
                    // nor saved.
                    if (newValue.equals(materialattr)) {
                        continue;
                    }
                    // Only a change away from 10060 clears supplynetwork on every entry, and it is
                    // cleared before the attribute is overwritten; a change to 10060, or between
                    // other values, only updates materialattr.
                    if ("10060".equals(materialattr) && !"10060".equals(newValue)) {
                        DynamicObjectCollection entrymatplanscop = dynamicObject.getDynamicObjectCollection("entrymatplanscop");
                        for (DynamicObject entry : entrymatplanscop) {
                            entry.set("supplynetwork", 0L);
                        }
                    }
                    dynamicObject.set("materialattr", materialMap.get(materialId));
                    needUpdate.add(dynamicObject);
                }
            }
            if (needUpdate.size() > 0) {
                // All changed scope records are written in a single update call, and only when at
                // least one changed.
                SaveServiceHelper.update(needUpdate.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     *  单据校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MaterialPlanValidator());
    }

}
