/*
 * Validates material plan records for MaterialPlanOp, choosing its checks from the operation key.
 * Save runs the inventory-level, lot-policy, control-strategy and supply-network checks. Submit
 * runs the numeric lot-size check first and then the same four. Audit runs only the
 * control-strategy check. Each check walks dataEntities and reports through addErrorMessage on the
 * offending entity, so one record can collect several messages. The inventory-level check calls a
 * remote service, the control-strategy check queries stored mpdm_materialplan rows, and
 * checkPolicy also writes batchqty into partitionbase for policy B.
 */
package kd.bd.mpdm.opplugin.materialplan;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
* @function 物料计划单据校验.
*/
public class MaterialPlanValidator extends AbstractValidator {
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
    /**
     * 按需批量
     */
    private static final String POLICY_DIRECT = "A";
    /**
     * 固定批量
     */
    private static final String POLICY_FIX = "B";
    /**
     * 按周期批量
     */
    private static final String POLICY_PERIOD = "C";

    @Override
    public void validate() {
        // Any operation key other than save, submit or audit runs no check.
        String operate = this.getOperateKey();
        //保存按钮GX校验
        if ("save".equals(operate)) {
            checkInvLevel();
            checkPolicy();
            checkCtrlPolicy();
            checkSupplyNetwork();
        //提交按钮GX校验
        } else if ("submit".equals(operate)) {
            check();
            checkInvLevel();
            checkPolicy();
            checkCtrlPolicy();
            checkSupplyNetwork();
        } else if ("audit".equals(operate)) {
            //审核前判断所选物料是否已生成物料计划，如果存在并且控制策略为全局共享，审核失败
            checkCtrlPolicy();
        }
    }

    /**
     * @function 从传入的实体dataEntities集合中提取控制策略为全局共享的物料ID和当前物料计划对象的ID。
     */
    private Map<String, Set<Long>> getAllMaterialIds() {
        // Only entities with ctrlstrategy "5" contribute: their material ids go under
        // "materialset" and their non-zero ids under "idset", the exact keys checkCtrlPolicy reads
        // back.
        Map<String, Set<Long>> map = new HashMap<>(dataEntities.length);
        Set<Long> materialIdSet = new HashSet<>(dataEntities.length);
        Set<Long> idSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            String ctrlstrategy = obj.getString("ctrlstrategy");
            long masterId = obj.getLong("masterid.id");
            if ("5".equals(ctrlstrategy)) {
                materialIdSet.add(masterId);
                // Unsaved rows have a null or zero id, so idset holds only records that already
                // exist.
                if (obj.get("id") != null && obj.getLong("id") != 0) {
                    idSet.add(obj.getLong("id"));
                }
            }
        }
        map.put("idset", idSet);
        map.put("materialset", materialIdSet);
        return map;
    }

    /**
     * @function 获取所有已设置为全局共享的物料ID。
     */
    private Map<Long, String> getAllSharedMaterial(Set<Long> materialIdSet, Set<Long> idSet) {
        // Reads stored mpdm_materialplan rows with control strategy 5 for the given materials,
        // mapping material id to the creating org's name; if several rows share a material, the
        // last one read wins.
        Map<Long, String> allSharedMaterial = new HashMap<>(dataEntities.length);
        Set<Long> returnSet = new HashSet<>(dataEntities.length);
        if (!materialIdSet.isEmpty()) {
            QFilter masteridFilter = new QFilter("masterid", "in", materialIdSet);
            QFilter ctrlFilter = new QFilter("ctrlstrategy", "=", '5');
            try (DataSet dataset = QueryServiceHelper.queryDataSet("MaterialPlan", "mpdm_materialplan",
                    "id,masterid, createorg.name createorg", new QFilter[]{masteridFilter, ctrlFilter}, null);) {
                while (dataset.hasNext()) {
                    Row row = dataset.next();
                    // 获取物料ID
                    Long masterid = row.getLong("masterid");
                    // A missing org name is stored as an empty string, which keeps the map value
                    // non-null so checkCtrlPolicy still detects the conflict.
                    String createOrg = "";
                    if (row.getString("createorg") != null) {
                        createOrg = row.getString("createorg");
                    }
                    allSharedMaterial.put(masterid, createOrg);
                    // 获取当前物料计划方案ID
                    if (idSet.contains(row.getLong("id"))) {
                        returnSet.add(row.getLong("id"));
                    }
                }
            }
            // idSet is narrowed in place to the batch ids that are stored as shared, and
            // checkCtrlPolicy relies on this side effect; when materialIdSet is empty, idSet is
            // empty too and stays so.
            idSet.clear();
            idSet.addAll(returnSet);
        }
        return allSharedMaterial;
    }

    /**
     * 检查控制策略
     */
    private void checkCtrlPolicy() {
        // 获取当前物料计划单据提交物料集合
        Map<String, Set<Long>> map = getAllMaterialIds();
        Set<Long> materialIdSet = map.get("materialset");
        Set<Long> idSet = map.get("idset");
        // 查询物料计划方案中，所有共享物料
        Map<Long, String> allSharedMaterial = getAllSharedMaterial(materialIdSet, idSet);
        // 记录本次提交的单据中，哪些物料已经设置为全局共享
        Set<Long> duplicateSharedMaterials = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            // 控制策略
            String ctrlstrategy = obj.getString("ctrlstrategy");
            // 物料ID
            long masterId = obj.getLong("masterid.id");
            // 物料计划ID
            long id = 0;
            if (obj.get("id") != null) {
                id = obj.getLong("id");
            }
            StringBuilder errorMessage = new StringBuilder(ResManager.loadKDString("物料：",
                    "MaterialPlanValidator_7", "bd-mpdm-opplugin", new Object[0]));
            String materialNum = obj.getString("masterid.number");
            // A shared-strategy row fails when its material already has a stored shared plan and
            // the row is not itself one of those stored shared plans. For example, if material 100
            // is stored as shared under org X, a new row with id 0 for 100 gets the message naming
            // X, while re-saving that stored row passes.
            if ("5".equals(ctrlstrategy) && allSharedMaterial.get(masterId) != null && (id == 0 || !idSet.contains(id))) {
                String orgName = allSharedMaterial.get(masterId);
                String info = String.format(ResManager.loadKDString("在组织[%s]下已经存在有全局共享的物料计划信息。",
                        "MaterialPlanValidator_29", "bd-mpdm-opplugin", new Object[0]), orgName);
                errorMessage.append(materialNum).append(info);
                addErrorMessage(dataEntity, errorMessage.toString());
            } else if ("5".equals(ctrlstrategy) && (id == 0 || !idSet.contains(id))) {
                // 检查是否已经有相同物料的共享物料在当前批次中
                if (duplicateSharedMaterials.contains(masterId)) {
                    errorMessage.append(materialNum).append(ResManager.loadKDString("不可重复新增控制策略为全局共享的物料计划信息。",
                            "MaterialPlanValidator_24", "bd-mpdm-opplugin", new Object[0]));
                    addErrorMessage(dataEntity, errorMessage.toString());
                } else {
                    duplicateSharedMaterials.add(masterId);
                }
            }
        }
    }

    /**
     * 获取标识符
     *
     * @return 0：为空或为零， 1：有值
     */
    private int sign(Object newValue) {
        // Treats null as 0; only BigDecimal values are compared with zero, so BigDecimal 0.00
        // gives 0 and any other non-null object gives 1.
        if (newValue == null) {
            return 0;
        }
        if (newValue instanceof BigDecimal) {
            return ((BigDecimal) newValue).compareTo(BigDecimal.ZERO)==0?0:1;
        }
        return 1;
    }

    /**
     * @function  检查物料在组织下是否已存在库存水位
     */
    private void checkInvLevel() {
        // Groups the batch's materials by creating org so the inventory-level service is called
        // once per org rather than once per row.
        Map<Long, Set<Long>> orgToMaterials = new HashMap<>(16);
        // 首先过滤出所有的组织和对应的物料
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            long createOrgId = obj.getLong("createorg.id");
            long masterId = obj.getLong("masterid.id");
            if (orgToMaterials.get(createOrgId) != null) {
                Set<Long> materialIds = orgToMaterials.get(createOrgId);
                materialIds.add(masterId);
            } else {
                Set<Long> materialIds = new HashSet<>(16);
                materialIds.add(masterId);
                orgToMaterials.put(createOrgId, materialIds);
            }
        }
        // 通过库存服务获取所有组下存在库存水位的物料集
        for (Map.Entry<Long, Set<Long>> entry : orgToMaterials.entrySet()) {
            // Replacing the value of a key that already exists does not change the map's
            // structure, so this put is allowed while iterating entrySet; afterwards each org maps
            // to the materials the service reported.
            Set<Long> invLevelMaterialIds = getInvLevelMaterialIds(entry.getKey(), entry.getValue());
            orgToMaterials.put(entry.getKey(), invLevelMaterialIds);
        }
        // 判断当前组是否存在库存记录，如果存在则在当前物料添加错误
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            long createOrgId = obj.getLong("createorg.id");
            long masterId = obj.getLong("masterid.id");
            // An org whose service result was null is skipped, so its rows get no inventory-level
            // error.
            if (orgToMaterials.get(createOrgId) != null) {
                Set<Long> invLevelMaterialIds = orgToMaterials.get(createOrgId);
                if (invLevelMaterialIds.contains(masterId)) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("组织+物料存在库存水位信息，请修改其中一项。",
                                    "MaterialPlanValidator_20", "bd-mpdm-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * @function  通过库存水位服务获取当前组织下已存在库存水位的物料
     * @return Set
     */
    private Set<Long> getInvLevelMaterialIds(Long org, Set<Long> materialIds) {
         // Asks the isexist service which of the given materials already have an inventory level
         // in the org; the result is cast unchecked to a set of ids.
         return (Set<Long>) DispatchServiceHelper.invokeBizService("mpscmm","msplan",
                    "IMPDMCheckInvLevelService","isexist", new Object[]{org, materialIds});
    }

    /**
     * 检查分割参数填写规则
     */
    private void checkPolicy() {
        // The sum of the three sign values counts how many period fields are filled. For example,
        // policy C with dynamiccycle 3 and the other two empty gives 1 and passes, while two
        // filled fields give 2 and fail.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            String lotpolicy = obj.getString(POLICY);
            int numCycle = sign(obj.get(DYNAMIC_CYCLE));
            int numFix = sign(obj.get(FIXED_PERIOD));
            int numSpec = sign(obj.get(SPEC_PERIOD));
            //按周期批量
            if (POLICY_PERIOD.equals(lotpolicy)) {
                if (numCycle + numFix + numSpec != 1) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("批量政策为周期批量时，固定周期、动态周期、指定周期有且只有一个值。",
                            "MaterialPlanValidator_25","bd-mpdm-opplugin", new Object[0]));
                }
            //按需批量
            } else if (POLICY_DIRECT.equals(lotpolicy)) {
                if (numCycle + numFix + numSpec != 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("批量政策为直接批量时，固定周期、动态周期、指定周期不能赋值。",
                            "MaterialPlanValidator_26","bd-mpdm-opplugin", new Object[0]));
                }
            //固定批量
            } else if (POLICY_FIX.equals(lotpolicy)) {
                if (numCycle + numFix + numSpec != 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("批量政策为固定批量时，固定周期、动态周期、指定周期不能赋值。",
                            "MaterialPlanValidator_27","bd-mpdm-opplugin", new Object[0]));
                }
                //最小最大不填
                int min = sign(obj.get("minlotsize"));
                int max = sign(obj.get("maxlotsize"));
                // Policy B allows neither min nor max lot size, so a sum above zero means at least
                // one of them is filled.
                if (min + max != 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("批量政策为固定批量时，最小批量、最大批量不能赋值。",
                            "MaterialPlanValidator_28","bd-mpdm-opplugin", new Object[0]));
                }
                // partitionbase is set to batchqty even when errors were added above, and the
                // change stays on the entity being validated.
                obj.set("partitionbase", obj.get("batchqty"));
            }
        }
    }

    /**
     * 检查值填写规则
     */
    private void check() {
        // Zero counts as unset: each rule applies only when both of its values are above zero. For
        // example, min 10 and max 5 give an error, but max 0 skips the min/max rule.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            BigDecimal batchQty = obj.getBigDecimal("batchqty");
            BigDecimal maxLotSize = obj.getBigDecimal("maxlotsize");
            BigDecimal minLotSize = obj.getBigDecimal("minlotsize");
            BigDecimal partitionBase = obj.getBigDecimal("partitionbase");

            // 最小批量>0且最大批量>0，最大批量>=最小批量
            if (minLotSize.compareTo(BigDecimal.ZERO) > 0
                    && maxLotSize.compareTo(BigDecimal.ZERO) > 0
                    && maxLotSize.compareTo(minLotSize) < 0) {
                addErrorMessage(dataEntities[i], ResManager.loadKDString("最小批量不能大于最大批量。",
                        "MaterialPlanValidator_38","bd-mpdm-opplugin", new Object[0]));
            }

            // For example, maxlotsize 20 with batchqty 30 is rejected; batchqty 0 skips the rule.
            if (maxLotSize.compareTo(BigDecimal.ZERO) > 0
                    && batchQty.compareTo(BigDecimal.ZERO) > 0
                    && maxLotSize.compareTo(batchQty) < 0) {
                addErrorMessage(dataEntities[i], ResManager.loadKDString("最大批量不能小于批量数量/取整倍数。",
                        "MaterialPlanValidator_39","bd-mpdm-opplugin", new Object[0]));
            }

            // For example, partitionbase 5 with minlotsize 10 is rejected.
            if (partitionBase.compareTo(BigDecimal.ZERO) > 0
                    && minLotSize.compareTo(BigDecimal.ZERO) > 0
                    && partitionBase.compareTo(minLotSize) < 0) {
                addErrorMessage(dataEntities[i], ResManager.loadKDString("分割基数不能小于最小批量。",
                        "MaterialPlanValidator_40","bd-mpdm-opplugin", new Object[0]));
            }

            // For example, partitionbase 40 with maxlotsize 30 is rejected.
            if (partitionBase.compareTo(BigDecimal.ZERO) > 0
                    && maxLotSize.compareTo(BigDecimal.ZERO) > 0
                    && partitionBase.compareTo(maxLotSize) > 0) {
                addErrorMessage(dataEntities[i], ResManager.loadKDString("分割基数不能大于最大批量。",
                        "MaterialPlanValidator_41","bd-mpdm-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 当物料属性值不为”内协件”，不能录入供应网络
     */
    private void checkSupplyNetwork() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject materialPlan = dataEntity.getDataEntity();
            String materialAttr = materialPlan.getString("materialattr");
            // Only the attribute value 10060 may carry a supplynetwork on the record itself; any
            // other value, null included, fails when a network is set.
            boolean isCollaborativePart = "10060".equals(materialAttr);
            DynamicObject supplyNetwork = materialPlan.getDynamicObject("supplynetwork");
            if (!isCollaborativePart && supplyNetwork != null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("物料属性不为“内协件”，不能录入供应网络。",
                        "MaterialPlanValidator_30","bd-mpdm-opplugin", new Object[0]));
            }
        }
    }
}
