package kd.bd.mpdm.opplugin.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.ICreateStockExpandPlugin;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bd.mpdm.common.mftorder.utils.PlanScopeHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class MftStockBotpConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(MftXStockBotpConvertPlugin.class);


    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        String entityName = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(entityName);
        Set<Long> stockIdSet = new HashSet<>(16);
        Set<Long> bomentryIdSet = new HashSet<>(16);
        Set<Long> orderEntryIdSet = new HashSet<>(16);
        Set<Object> materialmftIdSet = new HashSet<>(16);
        Map<Long, Set<Long>> orgMaterialMap = new HashMap<>(16);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject stockBill = billDataEntity.getDataEntity();
            Long orgId = stockBill.getDynamicObject("org").getLong("id");
            DynamicObjectCollection coll = stockBill.getDynamicObjectCollection("stockentry");
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject stockEntry = coll.get(i);
                Long stockId = stockEntry.getLong("srcbillid");
                stockIdSet.add(stockId);
                // Only added entries need BOM, material, plan and order data, so only their ids
                // are collected for the batch loads below.
                if (isAdd(stockEntry)) {
                    Long bomentryid = stockEntry.getLong("bomentryid");
                    bomentryIdSet.add(bomentryid);
                    Long materialMftId = stockEntry.getDynamicObject("materialid").getLong("id");
                    materialmftIdSet.add(materialMftId);
                    Long materialMasterId = stockEntry.getDynamicObject("materielmasterid").getLong("id");
                    // The set is created on first use for each org and stored back every time, so
                    // reusing an existing set is harmless.
                    Set<Long> materialIdSet = orgMaterialMap.get(orgId);
                    if (materialIdSet == null) {
                        materialIdSet = new HashSet<>(16);
                    }
                    materialIdSet.add(materialMasterId);
                    orgMaterialMap.put(orgId, materialIdSet);
                    // orderentryid can arrive as a loaded object, a Long, or another value whose
                    // string form is parsed as a long.
                    Object orderEntry = stockBill.get("orderentryid");
                    Long orderEntryId;
                    if (orderEntry instanceof DynamicObject) {
                        orderEntryId = stockBill.getDynamicObject("orderentryid").getLong("id");
                    } else {
                        if (orderEntry instanceof Long) {
                            orderEntryId = (Long)stockBill.get("orderentryid");
                        } else {
                            orderEntryId = Long.parseLong(stockBill.get("orderentryid").toString());
                        }
                    }
                    orderEntryIdSet.add(orderEntryId);
                }
            }
        }
        // Each converted bill refers to an existing stock bill through srcbillid. Those stored
        // bills are loaded here and the converted entries are merged into them, so the bills
        // loaded here, not the converted ones, become the result.
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockIdSet.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        Map<Long, DynamicObject> stockMap = convertToMap(stocks);
        Map<String, DynamicObject> manftechMap = getManftechMap(stocks, entityName);
        Map<Long, DynamicObject> bomEntryMap = MsBomQueryHelper.getBomEntryFromCache(bomentryIdSet);
        Map<Object, DynamicObject> materialMftMap = MaterialMftQueryHelper.getDataCacheBySet(materialmftIdSet);
        Map<String, DynamicObject> materialPlanMap = getMaterialPlan(orgMaterialMap);
        Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);
        if (!orderEntryIdSet.isEmpty()) {
            // pom_mftstock bills read order entries through pom_mftorder_f7. Every other stock
            // entity uses om_mftorder_f7.
            String orderEntryF7 = "pom_mftstock".equals(entityName) ? "pom_mftorder_f7" : "om_mftorder_f7";
            DynamicObject[] orderEntrys = BusinessDataServiceHelper.load(orderEntryIdSet.toArray(), EntityMetadataCache.getDataEntityType(orderEntryF7));
            orderEntryMap = convertToMap(orderEntrys);
        }
        dealStock(e, entityName, stockMap, billDataEntitys, manftechMap, bomEntryMap, materialMftMap, materialPlanMap, orderEntryMap);
        // This must run after dealStock, because it swaps each target for the loaded bill that
        // dealStock has just modified.
        resetResult(e, entityName, stockMap, billDataEntitys);
    }


    /**
     * Plans are fetched per org. Keys have the form orgId_materialKey, so the same material can
     * have a different plan in each org.
     */
    private Map<String, DynamicObject> getMaterialPlan(Map<Long, Set<Long>> orgMaterialMap) {
        Map<String, DynamicObject> materialPlanMap = new HashMap<>(16);
        if (orgMaterialMap == null || orgMaterialMap.isEmpty()) {
            return materialPlanMap;
        }
        for (Map.Entry<Long, Set<Long>> entrys : orgMaterialMap.entrySet()) {
            Long orgId = entrys.getKey();
            Set<Long> materialIdset = entrys.getValue();
            Map<Object, DynamicObject> orgPlans = MaterialPlanQueryHelper.getDataCacheByMaterialSet(materialIdset, orgId);
            if (orgPlans == null || orgPlans.isEmpty()) {
                continue;
            }
            for (Map.Entry<Object, DynamicObject> planEntry : orgPlans.entrySet()) {
                materialPlanMap.put(orgId + "_" + planEntry.getKey(), planEntry.getValue());
            }
        }
        return materialPlanMap;
    }

    private Map<Long, DynamicObject> convertToMap(DynamicObject[] stocks) {
        Map<Long, DynamicObject> stockMap = new HashMap<>(stocks.length);
        for (DynamicObject dy : stocks) {
            stockMap.put(dy.getLong("id"), dy);
        }
        return stockMap;
    }

    public void resetResult(AfterConvertEventArgs e, String entityName, Map<Long, DynamicObject> stockMap, ExtendedDataEntity[] billDataEntitys) {
        ExtendedDataEntity billDataEntity;
        // Every entry of one converted bill is expected to carry the same srcbillid. The last
        // entry read decides which loaded bill replaces the converted one.
        for (int s = 0; s < billDataEntitys.length; s++) {
            billDataEntity = billDataEntitys[s];
            DynamicObject stockBill = billDataEntity.getDataEntity();
            DynamicObjectCollection coll = stockBill.getDynamicObjectCollection("stockentry");
            Long stockId = 0L;
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject stockEntry = coll.get(i);
                stockId = stockEntry.getLong("srcbillid");
            }
            DynamicObject newStockBill = stockMap.get(stockId);
            billDataEntity.setDataEntity(newStockBill);
        }
    }

    public DynamicObject getStockEntry(DynamicObject stock, Long stockEntryId) {
        DynamicObjectCollection coll = stock.getDynamicObjectCollection("stockentry");
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject entry = coll.get(i);
            if (((Long) entry.getPkValue()).equals(stockEntryId)) {
                return entry;
            }
        }
        return null;
    }

    public DynamicObject addStockEntry(DynamicObject stock) {
        DynamicObjectCollection coll = stock.getDynamicObjectCollection("stockentry");
        DynamicObjectType dynamicObjectType = coll.getDynamicObjectType();
        DynamicObject stockEntry = (DynamicObject) dynamicObjectType.createInstance();
        // seq is taken before the row is added, so it numbers rows 1..n in insertion order.
        int seq = coll.size() + 1;
        IDataEntityType type = stockEntry.getDataEntityType();
        DBRoute rt = new DBRoute(type.getDBRouteKey());
        SequenceReader seqReader = new SequenceReader(rt);
        // The primary key comes from the sequence on the entry type's own database route, so the
        // row has an id before the bill is saved.
        seqReader.autoSetPrimaryKey(new DynamicObject[] { stockEntry }, type);
        stockEntry.set("seq", seq);
        stockEntry.set("sourcetype", "A");
        coll.add(stockEntry);
        return stockEntry;
    }

    private boolean isAdd(DynamicObject oldStockBillEntry) {
        return "A".equals(oldStockBillEntry.getString("entrychangetype"));
    }

    public void dealStock(AfterConvertEventArgs e, String entityName, Map<Long, DynamicObject> stockMap, ExtendedDataEntity[] billDataEntitys, Map<String, DynamicObject> manftechMap, Map<Long, DynamicObject> bomEntryMap, Map<Object, DynamicObject> materialMftMap, Map<String, DynamicObject> materialPlanMap, Map<Long, DynamicObject> orderEntryMap) {
        Set<String> notUpdateFieldSet = getNoUpdateFieldSet(entityName);
        Set<String> updateQtyFieldSet = getUpdateQtyFields(entityName);
        List<DynamicObject> addStockList = new ArrayList<>(16);
        List<DynamicObject> addStockEntryList = new ArrayList<>(16);
        List<DynamicObject> repStockList = new ArrayList<>(16);
        Long stockId;
        Long stockEntryId;
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject oldStockBill = billDataEntity.getDataEntity();
            DynamicObjectCollection oldStockEntryColl = oldStockBill.getDynamicObjectCollection("stockentry");
            // Added entries become new rows in the loaded bill. Other entries are matched to an
            // existing row by srcbillentryid.
            for (int i = 0; i < oldStockEntryColl.size(); i++) {
                DynamicObject newStockEntry;
                DynamicObject oldStockBillEntry = oldStockEntryColl.get(i);
                stockId = oldStockBillEntry.getLong("srcbillid");
                stockEntryId = oldStockBillEntry.getLong("srcbillentryid");
                DynamicObject newStockBill = stockMap.get(stockId);
                boolean isAdd = isAdd(oldStockBillEntry);
                if (isAdd) {
                    newStockEntry = addStockEntry(newStockBill);
                    // An added entry that already has a source entry id keeps that id and its
                    // pstockentryid, so the row keeps its identity. Only rows without one need
                    // parent ids assigned in bulk afterwards.
                    if (stockEntryId != null && !stockEntryId.equals(0L)) {
                        newStockEntry.set("id", stockEntryId);
                        newStockEntry.set("pstockentryid", oldStockBillEntry.get("pstockentryid"));
                    } else {
                        addList(addStockEntryList, newStockEntry);
                        addList(addStockList, newStockBill);
                    }
                } else {
                    // Returns null when no row of the loaded bill has this id.
                    newStockEntry = getStockEntry(newStockBill, stockEntryId);
                }
                convertEntry(oldStockBillEntry, newStockEntry, notUpdateFieldSet, updateQtyFieldSet);
                initStockEntry(newStockBill, newStockEntry, isAdd, manftechMap, bomEntryMap, materialMftMap, materialPlanMap, orderEntryMap);
                addList(repStockList, newStockBill);
            }
        }
        // Parent ids are assigned once for all new rows, after every bill has been merged.
        if (!addStockList.isEmpty()) {
            CreateStockByBomUtils.setParentEntryId(addStockList, addStockEntryList);
        }
        // Step flags and replacement parent ids are recomputed on every touched bill, once all
        // rows are in place.
        if (!repStockList.isEmpty()) {
            CreateStockUtils.setIsStep(repStockList);
            MPDMMftGenStocksUtils.updateRepPid(repStockList);
        }
    }

    /**
     * Rows with a null or zero key cannot be told apart, so they are always appended. Keyed rows
     * are added only once, checked by a linear scan.
     */
    public static void addList(List<DynamicObject> list, DynamicObject dy){
        Object pk = dy.getPkValue();
        if(pk==null||pk.equals(0L)){
            list.add(dy);
            return;
        }
        for(DynamicObject listed:list){
            if(listed.getPkValue().equals(pk)){
                return;
            }
        }
        list.add(dy);
    }

    public DynamicObject findOrderEntry(DynamicObject newStock, DynamicObject[] orderEntrys) {
        return null;
    }
    /**
     * Fields listed in audited ("C") and enabled pdm_updatestockfield entries for this entity are
     * never overwritten. The fixed identity fields below are always added, so a merge can never
     * change a row's key, source links, parent link or order.
     */
    public Set<String> getNoUpdateFieldSet(String entityName){
        Set<String> fieldSet=new HashSet<>(16);
        QFilter qfilter = new QFilter("bizobject", "=", entityName);
        qfilter.and(new QFilter("status", "=", "C"));
        qfilter.and(new QFilter("enable", "=", "1"));
        Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper.loadFromCache("pdm_updatestockfield",
                "entryentity.fieldnumber", new QFilter[] { qfilter });
        if (dyMap != null && !dyMap.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> entrys : dyMap.entrySet()) {
                DynamicObject dy = entrys.getValue();
                DynamicObjectCollection coll = dy.getDynamicObjectCollection("entryentity");
                for (int i = 0; i < coll.size(); i++) {
                    DynamicObject entry = coll.get(i);
                    fieldSet.add(entry.getString("fieldnumber"));
                }
            }
        }
        fieldSet.add("id");
        fieldSet.add("srcbillentryid");
        fieldSet.add("srcbillid");
        fieldSet.add("pstockentryid");
        fieldSet.add("seq");
        return fieldSet;
    }
    /**
     * These quantity fields are copied even when empty or zero, so a change can set a quantity to
     * zero.
     */
    public Set<String> getUpdateQtyFields(String entityName){
        Set<String> fieldSet=new HashSet<>(16);
        fieldSet.add("qtynumerator");
        fieldSet.add("qtydenominator");
        fieldSet.add("fixscrap");
        fieldSet.add("scraprate");
        fieldSet.add("standqty");
        fieldSet.add("demandqty");
        return fieldSet;
    }

    /**
     * Counts null, Integer zero, empty strings, BigDecimal zero, and empty locale or collection
     * values as "no value". A Long zero or Boolean false counts as a value and is copied.
     */
    public boolean isNullValue(DynamicObject sourceEntry, IDataEntityProperty property, Object value) {
        if (value == null)
            return true;
        if (value instanceof Integer &&
                ((Integer)value).intValue() == 0)
            return true;
        if (value instanceof String &&
                StringUtils.isEmpty(value.toString()))
            return true;
        if (value instanceof BigDecimal &&
                ((BigDecimal)value).compareTo(BigDecimal.ZERO) == 0)
            return true;
        if (value instanceof OrmLocaleValue &&
                ((OrmLocaleValue)value).isEmpty())
            return true;
        if (value instanceof MulBasedataDynamicObjectCollection &&
                ((MulBasedataDynamicObjectCollection)value).isEmpty())
            return true;
        if (value instanceof DynamicObjectCollection &&
                ((DynamicObjectCollection)value).isEmpty())
            return true;
        return false;
    }
    public void convertEntry(DynamicObject sourceEntry, DynamicObject tragetEntry, Set<String> notUpdateFieldSet,Set<String> updateQtyFieldSet) {
        DataEntityPropertyCollection properties = sourceEntry.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            // Skips unnamed properties, the multilanguagetext property, properties without an
            // alias or display name, and sub-entry collections.
            if (!StringUtils.isEmpty(propertyName) &&
                    !"multilanguagetext".equalsIgnoreCase(propertyName) &&
                    !StringUtils.isEmpty(property.getAlias()) &&
                    property.getDisplayName() != null &&
                    !(property instanceof EntryProp))
                if (!notUpdateFieldSet.contains(propertyName)) {
                    if (!tragetEntry.containsProperty(propertyName))
                        continue;
                    if (updateQtyFieldSet.contains(propertyName)) {
                        tragetEntry.set(propertyName, sourceEntry.get(propertyName));
                        continue;
                    }
                    // Other fields are copied only when the source has a value, so blanks in the
                    // converted entry keep the stored value.
                    if (!isNullValue(sourceEntry, property, sourceEntry.get(propertyName)))
                        tragetEntry.set(propertyName, sourceEntry.get(propertyName));
                }
        }
    }
    public void initStockEntry(DynamicObject newStock, DynamicObject stockEntry, boolean isAdd, Map<String, DynamicObject> manftechMap, Map<Long, DynamicObject> bomEntryMap, Map<Object, DynamicObject> materialMftMap, Map<String, DynamicObject> materialPlanMap, Map<Long, DynamicObject> orderEntryMap) {
        // Full derivation applies only to added rows. Every row gets the manftech update and
        // quantity recalculation at the end. The BOM entry and the order entry must be present in
        // their maps.
        if (isAdd) {
            Long bomEntryId = stockEntry.getLong("bomentryid");
            Long materialMftId = stockEntry.getDynamicObject("materialid").getLong("id");
            Long materialMasterId = stockEntry.getDynamicObject("materielmasterid").getLong("id");
            DynamicObject bomEntry = bomEntryMap.get(bomEntryId);
            DynamicObject org = newStock.getDynamicObject("org");
            // The transaction type is reloaded from cache and written back to the bill, so its
            // flags below come from the cached record.
            DynamicObject transactproduct = TransactionTypeQueryHelper.getDataCacheByID(newStock.getDynamicObject("transactiontypeid").getPkValue());
            newStock.set("transactiontypeid", transactproduct);
            DynamicObject materialmftInfo = materialMftMap.get(materialMftId);
            // The key has the form orgId_materialMasterId, matching getMaterialPlan.
            DynamicObject orgMaterialPlanInfo = materialPlanMap.get(org.getPkValue() + "_" + materialMasterId);
            OrderBaseData baseData = createOrderBaseData(materialmftInfo, orgMaterialPlanInfo, bomEntry, newStock);
            stockEntry.set("leadtime", bomEntry.get("entryleadtime"));
            if (stockEntry.get("entryconfiguredcode") == null)
                stockEntry.set("entryconfiguredcode", bomEntry.get("entryconfiguredcode"));
            DynamicObject orderEntry = orderEntryMap.get(newStock.getDynamicObject("orderentryid").getPkValue());
            Date planbegintime = orderEntry.getDate("planbegintime");
            Date planendtime = orderEntry.getDate("planendtime");
            stockEntry.set("demanddate", CreateStockByBomUtils.getDemandDate(org, planbegintime, stockEntry, planendtime));
            // Without a transaction type, loss is ignored, material source is "A" and there is no
            // backflush time.
            boolean isconsiderloss = false;
            String materialsource = "A";
            Object backflushtime = null;
            if (transactproduct != null) {
                isconsiderloss = transactproduct.getBoolean("isconsiderloss");
                materialsource = transactproduct.getString("materialsource");
                backflushtime = transactproduct.get("backflushtime");
            }
            if ("B".equals(materialsource)) {
                CreateStockUtils.setStockEntryByMftInfoExPandWarehouse(stockEntry, materialmftInfo);
            } else {
                CreateStockUtils.setStockEntryByBomInfoExPandWarehouse(stockEntry, bomEntry);
            }
            if (orderEntry.containsProperty("manuversion"))
                PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org, materialmftInfo, bomEntry);
            // The backflush time is kept only for rows with isbackflush "B". All other rows are
            // cleared.
            if ("B".equals(stockEntry.get("isbackflush"))) {
                stockEntry.set("backflushtime", backflushtime);
            } else {
                stockEntry.set("backflushtime", null);
            }
            stockEntry.set("supplymode", bomEntry.get("entryownertype"));
            stockEntry.set("supplierid", bomEntry.get("entryowner"));
            // For organisation owners, the supplier is resolved through the supply infos for the
            // row's supply org, when one is set.
            if ("bos_org".equals(bomEntry.get("entryownertype"))) {
                DynamicObject orgfield = (DynamicObject)stockEntry.get("supplyorgid");
                if (orgfield != null) {
                    Long orgfieldId = (Long)orgfield.getPkValue();
                    stockEntry.set("supplierid", CreateStockByBomUtils.getSupplyByBaseData(baseData, orgfieldId));
                }
            }
            Map<String, DynamicObject> expandConfigMap = baseData.getExpandConfigMap();
            DynamicObject expandConfig = expandConfigMap.get("ICreateStockExpandPlugin.setStockEntryByChild");
            // The plugin class named in classpath is created by reflection. It needs a public
            // no-arg constructor and must implement ICreateStockExpandPlugin. Any failure is
            // rethrown with the class path and message.
            if (expandConfig != null && !"".equals(expandConfig.getString("classpath"))) {
                try {
                    Class<?> clazz = Class.forName(expandConfig.getString("classpath"));
                    ICreateStockExpandPlugin newInstance = (ICreateStockExpandPlugin)clazz.newInstance();
                    newInstance.setStockEntryByChild(stockEntry, newStock);
                } catch (Exception e) {
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单扩展插件[%1$s]执行失败:%2$s", "MftStockBotpConvertPlugin_0",
                            "bd-mpdm-opplugin", new Object[0]), expandConfig.getString("classpath"), e.getMessage() != null ? e.getMessage() : e.toString()));
                }
            }
            // The out-side org, warehouse and location are captured from the current values first.
            // The next block then replaces those values, so swapping the two blocks would lose the
            // original source.
            if (stockEntry.getBoolean("isstockallot")) {
                stockEntry.set("outorgunitid_id", Long.parseLong(CreateStockByBomUtils.getDymId(stockEntry, "supplyorgid")));
                stockEntry.set("outwarehouseid_id", Long.parseLong(CreateStockByBomUtils.getDymId(stockEntry, "warehouseid")));
                stockEntry.set("outlocation_id", Long.parseLong(CreateStockByBomUtils.getDymId(stockEntry, "location")));
            }
            if (stockEntry.getBoolean("isstockallot")) {
                if ("B".equals(materialsource)) {
                    stockEntry.set("supplyorgid", materialmftInfo.getDynamicObject("supplyorgunitid"));
                    stockEntry.set("warehouseid", materialmftInfo.get("warehouse"));
                    stockEntry.set("location", materialmftInfo.get("location"));
                } else {
                    stockEntry.set("supplyorgid", bomEntry.getDynamicObject("entrysupplyorg"));
                    stockEntry.set("warehouseid", bomEntry.get("entrywarehouse"));
                    stockEntry.set("location", bomEntry.get("entrylocation"));
                }
            }
            stockEntry.set("isbomextend", true);
            DynamicObject entryunit = MPDMMftGenStocksUtils.getEntryUnit(bomEntry, materialmftInfo);
            stockEntry.set("materialunitid", entryunit);
            stockEntry.set("materialid", materialmftInfo);
            stockEntry.set("materielmasterid", materialmftInfo.getDynamicObject("masterid"));
            stockEntry.set("useratio", 0);
            // Replacement rows start with useratio 0 and pid 1. Non-replacement rows get useratio
            // 100 and pid 0.
            stockEntry.set("pid", 1L);
            if (!bomEntry.getBoolean("entryisreplace")) {
                stockEntry.set("useratio", 100);
                stockEntry.set("pid", 0L);
            }
            stockEntry.set("standqty", MPDMMftGenStocksUtils.getStandQty(bomEntry, orderEntry, stockEntry));
            // The org material plan's formula wins. Otherwise it is "B" when the transaction type
            // considers loss, and "" when it does not.
            String wastagerateformula = "B";
            String orgMasterWast = baseData.getOrgMasterWast(org.getLong("id"), materialMasterId);
            if (orgMasterWast != null) {
                wastagerateformula = orgMasterWast;
            } else if (!isconsiderloss) {
                wastagerateformula = "";
            }
            stockEntry.set("wastagerateformula", wastagerateformula);
            stockEntry.set("demandqty", MPDMMftGenStocksUtils.getDemandQty(bomEntry, isconsiderloss, stockEntry, wastagerateformula));
            stockEntry.set("bomreversion", bomEntry.getDynamicObject("entryversion"));
            stockEntry.set("childauxpropertyid", bomEntry.get("entryauxproperty"));
            // A null isquotacontrol counts as false.
            boolean isquotacontrol = (materialmftInfo.get("isquotacontrol") == null) ? false : materialmftInfo.getBoolean("isquotacontrol");
            if (isquotacontrol) {
                stockEntry.set("overissuecontrl", "B");
                stockEntry.set("issinhighlimit", materialmftInfo.get("issinhighlimit"));
                // The ratio is rounded to 4 places half-up. For example, demandqty 200 with
                // issinhighlimit 5 gives 0.0500, so extraratioqty is 210. With issinlowlimit 10,
                // lackraitioqty is 180.
                stockEntry.set("extraratioqty", stockEntry.getBigDecimal("demandqty").multiply(BigDecimal.ONE.add(materialmftInfo.getBigDecimal("issinhighlimit").divide(BigDecimal.valueOf(100L), 4, BigDecimal.ROUND_HALF_UP))));
                stockEntry.set("issinlowlimit", materialmftInfo.get("issinlowlimit"));
                stockEntry.set("lackraitioqty", stockEntry.getBigDecimal("demandqty").multiply(BigDecimal.ONE.subtract(materialmftInfo.getBigDecimal("issinlowlimit").divide(BigDecimal.valueOf(100L), 4, BigDecimal.ROUND_HALF_UP))));
            } else {
                stockEntry.set("overissuecontrl", "A");
                stockEntry.set("extraratioqty", stockEntry.get("demandqty"));
                stockEntry.set("lackraitioqty", stockEntry.get("demandqty"));
            }
            stockEntry.set("bomentryid", bomEntry.getPkValue());
            stockEntry.set("oprno", bomEntry.get("entryoperationnumber"));
            stockEntry.set("processseq", bomEntry.get("entryprocessseq"));
            // These values are computed again by reCalQty at the end of this method.
            stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
            stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
            stockEntry.set("priority", bomEntry.get("reppriority"));
            stockEntry.set("ismainreplace", bomEntry.get("entryisreplaceplanmm"));
            stockEntry.set("replaceplan", bomEntry.get("entryreplaceplan"));
            stockEntry.set("sourcetype", "A");
            // Optional fields are checked first because the stock entity types do not share every
            // property. Jump-level rows get issue mode "C".
            if (hasProperties(stockEntry, "isjumplevel")) {
                stockEntry.set("isjumplevel", bomEntry.get("entryisjumplevel"));
                if (stockEntry.getBoolean("isjumplevel"))
                    stockEntry.set("issuemode", "C");
            }
            // The BOM entry's parent is the BOM header, which supplies childbomid and
            // parentmaterial.
            Object bomParent = bomEntry.getParent();
            if (bomParent != null) {
                DynamicObject chilidBom = (DynamicObject)bomParent;
                if (hasProperties(stockEntry, "childbomid"))
                    stockEntry.set("childbomid", chilidBom);
                if (hasProperties(stockEntry, "parentmaterial"))
                    stockEntry.set("parentmaterial", chilidBom.get("material"));
            }
            if (stockEntry.getBoolean("isstockallot"))
                MPDMMftGenStocksUtils.setStockEntryWarehouse(org, stockEntry, orderEntry, null);
        }
        updateMftStockEntry(newStock, stockEntry, manftechMap);
        reCalQty(stockEntry);
    }

    private boolean hasProperties(DynamicObject data, String propertiesNumber) {
        return data.getDataEntityType().getProperties().containsKey(propertiesNumber);
    }

    /**
     * issued = actissueqty - rejectedqty + feedingqty. For example, 50 - 5 + 3 = 48. With
     * demandqty 100 and extraratioqty 105, unissueqty is 52 and cansendqty is 57. cansendqty is
     * clamped at zero, but unissueqty is not and goes negative when more has been issued than
     * demanded.
     */
    private void reCalQty(DynamicObject stockBillEntry) {
        BigDecimal actissueqty = stockBillEntry.getBigDecimal("actissueqty");
        BigDecimal rejectedqty = stockBillEntry.getBigDecimal("rejectedqty");
        BigDecimal feedingqty = stockBillEntry.getBigDecimal("feedingqty");
        BigDecimal demandqty = stockBillEntry.getBigDecimal("demandqty");
        BigDecimal extraratioqty = stockBillEntry.getBigDecimal("extraratioqty");
        BigDecimal calQty = actissueqty.subtract(rejectedqty).add(feedingqty);
        stockBillEntry.set("unissueqty", demandqty.subtract(calQty));
        stockBillEntry.set("cansendqty", extraratioqty.subtract(calQty).compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : extraratioqty.subtract(calQty));
    }

    private void updateMftStockEntry(DynamicObject stock, DynamicObject stockEntry, Map<String, DynamicObject> manftechMap) {
        // The manftech map is keyed by the order entry id as a string. When no record exists, the
        // row is left unchanged.
        DynamicObject manftech = manftechMap.get(stock.getDynamicObject("orderentryid").getPkValue().toString());
        if (manftech != null)
            MPDMMftGenStocksUtils.updateMftStockEntry(stockEntry, manftech);
    }

    private Map<String, DynamicObject> getManftechMap(DynamicObject[] stocks, String stockName) {
        Map<String, DynamicObject> manftechMap = new HashMap<>(16);
        Set<Long> orderEntryList = new HashSet<>();
        for (int i = 0; i < stocks.length; i++) {
            DynamicObject stock = stocks[i];
            DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
            if (orderEntry != null)
                orderEntryList.add((Long)orderEntry.getPkValue());
        }
        // The entity name comes from StockChangeUtils for this stock type. Records are matched on
        // mftentryseq, the order entry id.
        DynamicObject[] manftechDyms = BusinessDataServiceHelper.load(StockChangeUtils.getEntityName(StockChangeUtils.STOCK, StockChangeUtils.MANFTECH, stockName), MPDMMftGenStocksUtils.manftechSelectProperties().toString(), new QFilter[] { new QFilter("mftentryseq", "in", orderEntryList) });
        for (DynamicObject manftechDym : manftechDyms)
            manftechMap.put(manftechDym.getDynamicObject("mftentryseq").getPkValue().toString(), manftechDym);
        return manftechMap;
    }

    /**
     * Stores the org plan's wastage formula under org and then master material, which is where
     * getOrgMasterWast looks it up. Without a plan, nothing is stored and the lookup yields null.
     */
    private OrderBaseData createOrderBaseData(DynamicObject materialmftInfo, DynamicObject orgMaterialPlanInfo, DynamicObject bomEntry, DynamicObject stock) {
        OrderBaseData baseData = new OrderBaseData();
        setSupplyInfos(baseData, materialmftInfo, orgMaterialPlanInfo, bomEntry, stock);
        Map<Long, Object> orgMasterWastMap = baseData.getOrgMasterWastMap();
        Long orgId = stock.getDynamicObject("org").getLong("id");
        Map<Long, String> masterWastagerateformulaMap = (Map<Long, String>)orgMasterWastMap.get(orgId);
        if (masterWastagerateformulaMap == null)
            masterWastagerateformulaMap = new HashMap<>(16);
        if (orgMaterialPlanInfo != null)
            masterWastagerateformulaMap.put(materialmftInfo.getDynamicObject("masterid").getLong("id"), orgMaterialPlanInfo.getString("wastagerateformula"));
        orgMasterWastMap.put(orgId, masterWastagerateformulaMap);
        baseData.setOrgMasterWastMap(orgMasterWastMap);
        return baseData;
    }

    private void setSupplyInfos(OrderBaseData baseData, DynamicObject materialmftInfo, DynamicObject orgMaterialPlanInfo, DynamicObject bomEntry, DynamicObject stock) {
        Map<String, Map<String, Long>> supplyInfos;
        Map<String, LinkedList<Object>> params = new HashMap<>(16);
        // A missing material or invinfosrc counts as "D". Supply info is looked up only when the
        // source is not "A". Otherwise supplyInfos stays null.
        String invinfosrc = "D";
        if (materialmftInfo != null)
            invinfosrc = (materialmftInfo.get("invinfosrc") == null) ? "D" : materialmftInfo.getString("invinfosrc");
        if (!kd.bos.dataentity.utils.StringUtils.equals("A", invinfosrc)) {
            DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
            DynamicObject manuVersiontInfo = null;
            if (orderEntry.containsProperty("manuversion"))
                manuVersiontInfo = orderEntry.getDynamicObject("manuversion");
            DynamicObject org = stock.getDynamicObject("org");
            DynamicObject interAssistType = null;
            Long entrymaterialId = (materialmftInfo == null) ? 0L : materialmftInfo.getLong("id");
            long manuVersionId = (manuVersiontInfo == null) ? 0L : manuVersiontInfo.getLong("id");
            // The key joins material id, org id and version id with no separator. Each call adds
            // at most one key.
            StringBuilder keystr = new StringBuilder(150);
            keystr.append(entrymaterialId).append(org.getPkValue())
                    .append(manuVersionId);
            LinkedList<Object> param = params.computeIfAbsent(keystr.toString(), k -> new LinkedList<>());
            param.add(bomEntry);
            param.add(materialmftInfo);
            param.add(org);
            // The inter-assist type is always passed as null here.
            param.add(interAssistType);
            param.add(manuVersiontInfo);
        }
        if (params.size() > 0) {
            long startdate = System.currentTimeMillis();
            logger.info("开始调用批量获取默认的供货信息考虑内协 CreateStockByBomUtils.expandBomStocks PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist");
            supplyInfos = PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist(params);
            logger.info("生成组件清单：开始调用批量获取默认的供货信息考虑内协 CreateStockByBomUtils.expandBomStocks PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist cost:" + (System.currentTimeMillis() - startdate));
            params.clear();
            params = null;
        } else {
            supplyInfos = null;
        }
        baseData.setSupplyInfos(supplyInfos);
    }
}
