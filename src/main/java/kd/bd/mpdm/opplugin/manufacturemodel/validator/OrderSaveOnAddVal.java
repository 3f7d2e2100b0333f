/*
 * Checks production orders before they are saved on add, in two passes over the batch. The first
 * pass walks every order's tree entries and gathers BOM, process route, material master and
 * material production-info ids. It also caches each order's transaction type in a map. The id sets
 * then feed one bulk query per kind, so the per-entry checks do no lookups of their own. The
 * second pass runs, per order, the BOM-type, mandatory-route, route-unit conversion and
 * production-info checks, plus a per-entry unit conversion check. Each check adds error messages
 * and does not stop the run, so one order can collect several messages.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * dataEntities holds the orders being saved, and addErrorMessage attaches a message to one of them
 * without ending validation.
 */
public class OrderSaveOnAddVal extends AbstractValidator {

    /**
     * Used only when the unit conversion lookup in validateMUConv throws.
     */
    private static final Log logger = LogFactory.getLog(OrderSaveOnAddVal.class);

    @Override
    public void validate() {
        // The sets drop duplicates across all orders, so a BOM, route or material shared by many
        // entries is fetched once per batch.
        Set<Object> bomIds = new HashSet<>(16);
        Set<Object> processRouteIds = new HashSet<>(16);
        Set<Object> materielMasterIds = new HashSet<>(16);
        Set<Object> materielMftIds = new HashSet<>(16);
        // Keyed by transaction type id. It is filled in the first pass and read again by
        // validateRoute, so the second pass depends on the first having run.
        Map<Object,DynamicObject> transactionTypeMap =new HashMap<>(16);
        //查询出批量加载所需数据，减少循环中sql查询
        for (  int i = 0; i < this.dataEntities.length; i++) {
            final DynamicObject order = dataEntities[i].getDataEntity();
            DynamicObject transactionType = null;
            // Orders without a transaction type keep transactionType null, which isProcedure
            // treats as false, so no route ids are gathered for them.
            if(order.getDynamicObject("transactiontype")!=null){
                Object transactionTypeID = order.getDynamicObject("transactiontype").getPkValue();
                //获取事务类型
                transactionType =  getTransactionType( transactionTypeMap,  transactionTypeID,  order.getDynamicObject("transactiontype"));
            }
            //事务类型是否启用工序
            final boolean isprocedure = isProcedure(transactionType);
            //分录
            final DynamicObjectCollection dynamicObjectCollection = order.getDynamicObjectCollection("treeentryentity");
            for (final DynamicObject dynamicObject : dynamicObjectCollection) {
                String producttype = dynamicObject.getString("producttype");
                //BOM
                if (dynamicObject.getDynamicObject("bomid") != null) {
                    bomIds.add(dynamicObject.getDynamicObject("bomid").getPkValue());
                }
                //工艺路线
                if ((StringUtils.equals("C", producttype)) && isprocedure && (dynamicObject.getDynamicObject("processroute") != null)) {
                    processRouteIds.add(dynamicObject.getDynamicObject("processroute").getPkValue());
                }
                //物料
                if (dynamicObject.getDynamicObject("materielmasterid") != null) {
                    materielMasterIds.add(dynamicObject.getDynamicObject("materielmasterid").getPkValue());
                }else{
                    DynamicObject mftmaterial = dynamicObject.getDynamicObject("material");
                    if (mftmaterial != null) {
                        DynamicObject masterid = (DynamicObject)mftmaterial.get("masterid");
                        materielMasterIds.add(masterid.getPkValue());
                    }
                }
                // Production-info ids are the material field's own keys; validateMaterialMftInfo
                // looks them up in materielMftMap.
                if (dynamicObject.getDynamicObject("material") != null) {
                    materielMftIds.add(dynamicObject.getDynamicObject("material").getPkValue());
                }
            }
        }

        // 1.根据BOM id集合，查询bom信息
        final String bomSelectPropertirs = "id,type,material";
        // Only id, type and material are loaded; the resulting map is keyed by the BOM primary
        // keys gathered above.
        final Map<Object, DynamicObject> bomMap = MsBomQueryHelper.getBomDataBySelectPropertirs(bomIds, bomSelectPropertirs);

        //2.工艺路线
        final Map<Object, DynamicObject> processRouteMap = MsProcessRouteQueryHelper.getDataCacheBySet(processRouteIds);

        //3.物料主数据基本单位
        final String materialSelectProperties = "id,baseunit";
        // Only id and baseunit are loaded; both validateMUConv and valideUnit read the base unit
        // from this map.
        final Map<Object, DynamicObject> materielMasterMap = MaterialQueryHelper.getDataBySelectProperties(materielMasterIds, materialSelectProperties);

        //4.物料生产档案
        final String materialmftSelectProperties = "id,enable,status";
        // enable and status are the two fields validateMaterialMftInfo tests.
        final Map<Object, DynamicObject> materielMftMap = MaterialMftQueryHelper.getDataBySelectProperties(materielMftIds, materialmftSelectProperties);

        // 逐个单据校验
        for (final ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            //BOM类型
            validateBOMType(extendedDataEntity, bomMap);
            //生产订单工艺路线校验
            validateRoute(extendedDataEntity,transactionTypeMap);
            //工艺路线表头单位与基本单位的换算关系
            validateMUConv(extendedDataEntity, processRouteMap, materielMasterMap);
            //校验物料生产档案中状态和使用状态
            validateMaterialMftInfo(extendedDataEntity, materielMftMap);

            final DynamicObject order = extendedDataEntity.getDataEntity();
            final DynamicObjectCollection dynamicObjectCollection = order.getDynamicObjectCollection("treeentryentity");
            // entryRow counts entries in collection order from 1. validateMUConv instead reports
            // the entry's seq field.
            int entryRow = 0;

            for (final DynamicObject dynamicObject : dynamicObjectCollection) {

                //  分录行（逻辑顺号）
                entryRow++;

                //  生产订单物料和计量单位转换校验
                boolean isValide = valideUnit(
                        dynamicObject.getDynamicObject("material"),
                        dynamicObject.getDynamicObject("unit"),
                        materielMasterMap);

                // Each failing entry gives its own message, e.g. entries 2 and 5 failing produce
                // two separate messages.
                if (!isValide) {
                    // 第{0}行分录物料的基本单位与工单计量单位无换算关系。
                    String errMsg = String.format(ResManager.loadKDString("第%s行分录物料的基本单位与工单计量单位无换算关系.",
                            "OrderSaveOnAddVal_16", "bd-mpdm-opplugin"), entryRow);
                    this.addErrorMessage(extendedDataEntity, errMsg);
                }
            }
        }
    }

    /**
     * 校验物料生产档案中状态和使用状态
     *
     * @param extendedDataEntity 单据扩展实体
     */
    private void validateMaterialMftInfo(ExtendedDataEntity extendedDataEntity, Map<Object, DynamicObject> materielMftMap) {
        DynamicObject manubill = extendedDataEntity.getDataEntity();

        // Collects the 1-based positions of failing entries so that one message lists them all;
        // entries with no material are not checked.
        List<Integer> entryrows = new ArrayList<Integer>();
        DynamicObjectCollection dyCol = manubill.getDynamicObjectCollection("treeentryentity");

        for (int j = 0; j < dyCol.size(); j++) {
            DynamicObject entry = dyCol.get(j);
            DynamicObject mftInfo = (DynamicObject) entry.get("material");
            if (mftInfo != null) {
                mftInfo = materielMftMap.get(mftInfo.getPkValue());

                // Fails when the bulk query did not return the production info, when it is not
                // enabled, or when its status is anything but C (case ignored).
                if (mftInfo == null || (!mftInfo.getBoolean("enable")) || !"C".equalsIgnoreCase(mftInfo.getString("status"))) {
                    entryrows.add(j + 1);
                }
            }
        }
        if (!entryrows.isEmpty()) {
            // 第{0}行分录未找到已审核可用的物料生产信息。
            String errMsg = String.format(ResManager.loadKDString("第%s行分录未找到已审核可用的物料生产信息",
                    "OrderSaveOnAddVal_15", "bd-mpdm-opplugin"), entryrows.toString());
            this.addErrorMessage(extendedDataEntity, errMsg);
        }
    }

    /**
     * 校验生产订单bom类型
     *
     * @param extendedDataEntity 生产订单实体
     * @param bomMap             bomId Key ；bom dy Value
     */
    private void validateBOMType(final ExtendedDataEntity extendedDataEntity, final Map<Object, DynamicObject> bomMap) {
        // OrderOpUtils returns the message text; an empty or null result means the order passed.
        final String errorMsg = OrderOpUtils.validateBOMType(extendedDataEntity, bomMap);
        if (StringUtils.isNotEmpty(errorMsg)) {
            this.addErrorMessage(extendedDataEntity, errorMsg);
        }
    }



    /**
     * 校验生产订单工艺路线
     *
     * @param extendedDataEntity
     */
    private void validateRoute(ExtendedDataEntity extendedDataEntity, Map<Object,DynamicObject> transactionTypeMap) {
        DynamicObject manubill = extendedDataEntity.getDataEntity();

        List<Integer> entryrows = new ArrayList<Integer>();

        // The transaction type is read from the cache the first pass filled; orders without one
        // skip the check.
        final DynamicObject transtype = manubill.getDynamicObject("transactiontype");
        if(transtype!=null) {
            DynamicObject transactionType = transactionTypeMap.get(transtype.getPkValue());

            //事务类型是否工序必录
            final boolean isprocedure = isProceduremust(transactionType);
            if (isprocedure) {
                DynamicObjectCollection dyCol = manubill.getDynamicObjectCollection("treeentryentity");
                for (int j = 0; j < dyCol.size(); j++) {
                    DynamicObject entry = dyCol.get(j);
                    String producttype = entry.getString("producttype");
                    DynamicObject route = (DynamicObject) entry.get("processroute");
                    //订单创建时工艺路线必录
                    if (isprocedure && (route == null) && (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype))) {
                        entryrows.add(j + 1);
                    }
                }
            }
        }

        if (!entryrows.isEmpty()) {
            // 第{0}行分录工艺路线必录
            String errMsg = String
                    .format(ResManager.loadKDString("第%s行分录工艺路线必录",
                            "OrderSaveOnAddVal_11", "bd-mpdm-opplugin"),
                            entryrows.toString());
            this.addErrorMessage(extendedDataEntity, errMsg);
        }

    }





    /**
     * 校验工艺路线表头单位与基本单位的换算关系：工艺路线表头单位与物料基本单位不同时，<br>
     * 需存在分母不为0的单位换算关系，否则抛错：
     * 第{seq}行分录工艺路线表头单位和基本单位不存在单位换算关系，保存失败。
     *
     * @param dataEntity
     *            生产订单单据
     * @param processRouteMap
     *            工艺路线id与工艺路线键值对
     * @param materielMasterMap
     *            物料id与物料主数据键值对
     */
    private void validateMUConv(final ExtendedDataEntity dataEntity, final Map<Object, DynamicObject> processRouteMap,
                                  final Map<Object, DynamicObject> materielMasterMap) {

        final DynamicObject manubill = dataEntity.getDataEntity();

        // The procedure flag is read from the order's own transaction type reference rather than
        // from transactionTypeMap.
        DynamicObject transactiontype =manubill.getDynamicObject("transactiontype");
        //事务类型是否启用工序
        final boolean isprocedure = isProcedure(transactiontype);
        if(isprocedure){
            DynamicObjectCollection manuBillEntrys = manubill.getDynamicObjectCollection("treeentryentity");

            for (final DynamicObject manuBillEntry : manuBillEntrys) {

                String producttype = manuBillEntry.getString("producttype");
                // Only entries with product type C are checked, the same filter used when route
                // ids were gathered.
                if (!StringUtils.equals("C", producttype)) {
                    continue;
                }

                DynamicObject material = manuBillEntry.getDynamicObject("material");
                if (null == material) {
                    continue;
                }
                // material now holds the master material. A missing master and a master absent
                // from materielMasterMap both produce the same empty-material message, keyed by
                // the entry's seq.
                material = material.getDynamicObject("masterid");

                // 第{seq}行分录对应物料为空
                if (null == material) {
                    // 第{0}行分录对应物料为空，保存失败。
                    String errMsg = String
                            .format(ResManager.loadKDString("第%s行分录对应物料为空，保存失败。",
                                    "OrderSaveOnAddVal_12", "bd-mpdm-opplugin"),
                                    manuBillEntry.getInt("seq"));
                    this.addErrorMessage(dataEntity, errMsg);
                    continue;
                }

                material = materielMasterMap.get(material.getPkValue());
                if (null == material) {
                    String errMsg = String
                            .format(ResManager.loadKDString("第%s行分录对应物料为空，保存失败。",
                                    "OrderSaveOnAddVal_12", "bd-mpdm-opplugin"),
                                    manuBillEntry.getInt("seq"));
                    this.addErrorMessage(dataEntity, errMsg);
                    continue;
                }
                // 物料基本单位
                final DynamicObject materialBaseunit = material.getDynamicObject("baseunit");
                if (null == materialBaseunit) {
                    // 第{0}行分录对应物料基本单位为空，保存失败。
                    String errMsg = String
                            .format(ResManager.loadKDString("第%s行分录对应物料基本单位为空，保存失败。",
                                    "OrderSaveOnAddVal_13", "bd-mpdm-opplugin"),
                                    manuBillEntry.getInt("seq"));
                    this.addErrorMessage(dataEntity, errMsg);
                    continue;
                }

                // Entries without a route, or whose route the bulk query did not return, pass
                // without a check.
                final DynamicObject pdmRoute = manuBillEntry.getDynamicObject("processroute");
                if (null != pdmRoute) {
                    final DynamicObject routeDy =
                            processRouteMap.get(pdmRoute.getPkValue());
                    if (routeDy == null) {
                        continue;
                    }
                    final DynamicObjectCollection pdmRouteProcessentrys =
                            routeDy.getDynamicObjectCollection("processentry");

                    // Each process entry of the route is checked on its own, so a route with three
                    // rows in another unit can add three messages for one order entry.
                    for (final DynamicObject pdmRouteProcessEntry : pdmRouteProcessentrys) {
                        final DynamicObject headunit = pdmRouteProcessEntry.getDynamicObject("headunit");
                        if (null == headunit) {
                            // 第{seq0}行分录工艺路线分录第{seq1}行表头单位为空，保存失败。
                            String errMsg = String
                                    .format(ResManager.loadKDString("第%1$s行分录工艺路线分录第%2$s行表头单位为空，保存失败。",
                                            "OrderSaveOnAddVal_5", "bd-mpdm-opplugin"),
                                            manuBillEntry.getInt("seq"),
                                            pdmRouteProcessEntry.getInt("seq"));
                            this.addErrorMessage(dataEntity, errMsg);
                            continue;
                        }
                        // Identical units need no conversion; the ids are compared as Long values.
                        if (((Long)materialBaseunit.getPkValue()).equals((Long)headunit.getPkValue())) {
                            continue;
                        }
                        // 工艺路线表头和物料基本单位没有录入换算率,需要提示用户录入换算率
                        // 调用物料基本单位与工艺路线表头单位换算关系接口，异常时同样提示不存在换算关系
                        try {
                            // A conversion counts only when the lookup returns a record whose
                            // denominator is not zero; a record with denominator 0 still fails.
                            DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long)material.getPkValue(), (Long)materialBaseunit.getPkValue(), (Long)headunit.getPkValue());
                            if ((muConv != null) && (muConv.getInt("denominator") != 0)) {
                                continue;
                            }
                            // 第{0}行分录工艺路线表头单位和基本单位不存在单位换算关系，保存失败。
                            String errMsg = String
                                    .format(ResManager.loadKDString("第%s行分录工艺路线表头单位和基本单位不存在单位换算关系，保存失败。",
                                            "OrderSaveOnAddVal_14", "bd-mpdm-opplugin"),
                                            manuBillEntry.getInt("seq"));
                            this.addErrorMessage(dataEntity, errMsg);
                        } catch (final Exception e) {
                            logger.info("调用物料基本单位与工艺路线表头单位换算关系异常："  + e);
                            String errMsg = String
                                    .format(ResManager.loadKDString("第%s行分录工艺路线表头单位和基本单位不存在单位换算关系，保存失败。",
                                            "OrderSaveOnAddVal_14", "bd-mpdm-opplugin"),
                                            manuBillEntry.getInt("seq"));
                            this.addErrorMessage(dataEntity, errMsg);
                        }
                    }
                }

            }
        }

    }

    /**
     * Returns the cached transaction type for the id and fills the cache on a miss. The order's
     * own reference is reused when it already carries both isproceduremust and isprocedure;
     * otherwise the type is queried by id. A null query result is stored, but because get then
     * returns null, the next order with that id triggers the query again.
     */
    private DynamicObject getTransactionType(Map<Object,DynamicObject> transactionTypeMap, Object transactionTypeID,DynamicObject oldTransactionType){
        DynamicObject transactionType = transactionTypeMap.get(transactionTypeID);
        if(transactionType==null){
            if(oldTransactionType!=null  && oldTransactionType.containsProperty("isproceduremust") && oldTransactionType.containsProperty("isprocedure")){
                transactionType =oldTransactionType;
            }else{
                transactionType  = TransactionTypeQueryHelper.getDataCacheByID(transactionTypeID);
            }
            transactionTypeMap.put(transactionTypeID,transactionType);
        }
        return transactionType;
    }

    /**
     * A null transaction type counts as not requiring a route.
     */
    private boolean isProceduremust(DynamicObject transactionType){
        if(transactionType==null) return false;
        return transactionType.getBoolean("isproceduremust");
    }

    /**
     * A null transaction type counts as procedures not enabled, which turns off route-id gathering
     * and validateMUConv for the order.
     */
    private boolean isProcedure(DynamicObject transactionType){
        if(transactionType==null) return false;
        return transactionType.getBoolean("isprocedure");
    }


    /**
     * Returns true (no error) when the material, unit, master reference, cached master or base
     * unit is missing, or when the order unit equals the base unit. Only otherwise is the assist
     * unit list queried, and the order unit must appear in it. Example: base unit 10 and order
     * unit 20 pass only if the list returned for the material and unit 10 contains 20.
     */
    private boolean valideUnit(DynamicObject materialMft, DynamicObject unit, Map<Object, DynamicObject> materielMasterMap) {
        if ((materialMft == null) || (unit == null)) {
            return true;
        }

        // 物料实体里物料单位
        DynamicObject material = materialMft.getDynamicObject("masterid");
        if (material == null) {
            return true;
        }
        material = materielMasterMap.get(material.getPkValue());
        if (material == null) {
            return true;
        }
        final DynamicObject materialBaseunit = material.getDynamicObject("baseunit");

        if (materialBaseunit == null) {
            return true;
        }

        // 物料基本单位和工单计量单位id
        if (materialBaseunit.getPkValue().equals(unit.getPkValue())) {
            return true;
        }

        // 判断物料与计量单位的换算关系
        final List<Long> fixconunitlist = BaseDataServiceHelper.getAssistMUListResult(material.getLong("id"), materialBaseunit.getLong("id"), "1", Boolean.FALSE);

        // 判断是否存在工单计量单位
        return fixconunitlist.contains(unit.getLong("id"));
    }

}
