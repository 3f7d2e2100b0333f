/*
 * Post-processes bills produced by a conversion into a stock change entity, filling each change
 * row from the stock record it points to. afterConvert first numbers every bill and gathers the
 * BOM entry ids of its rows. It then loads the referenced stock records by stock number, the
 * protected-field list and the BOM entries, each in one call. For each row with a stock id, it
 * snapshots the converted row, lets the import utilities and setStockEntryOthers rewrite it from
 * the stock, and then convertEntry copies the snapshot's filled values back. Converted values
 * therefore win over derived ones, except for protected fields. Header product fields are filled
 * last from the stock record.
 */
package kd.bd.mpdm.opplugin.botp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.StockChangeImportUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class MftXStockBotpConvertPlugin extends AbstractConvertPlugIn {
    private static final Log logger = LogFactory.getLog(MftXStockBotpConvertPlugin.class);

    /**
     * 转换结束时
     *
     * @param e 事件参数
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        //目标单实体
        String targetEntityNumber = getTgtMainType().getName();
        // Stock entity paired with the target change entity; it is the business-object key when
        // reading the protected-field configuration.
        String entityName = StockChangeUtils.getEntityName(StockChangeUtils.STOCKCHANGE, StockChangeUtils.STOCK, targetEntityNumber);
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);


        DynamicObject[] stockChangeBills = new DynamicObject[billDataEntitys.length];
        int i = 0;
        ORM orm = ORM.create();
        // Collected across all bills so the BOM entries can be fetched from cache in a single call
        // rather than once per row.
        Set<Long> bomentryIdSet = new HashSet<>(16);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {

            DynamicObject stockChangeBill = billDataEntity.getDataEntity();
            // Numbering runs only when the conversion left billno null or empty; the code rule is
            // evaluated for the bill's org, which must be set because its primary key is read
            // without a null check.
            if (stockChangeBill.get("billno") == null || StringUtils.isEmpty(stockChangeBill.getString("billno"))) {
                String number = CodeRuleServiceHelper.getNumber(targetEntityNumber, stockChangeBill, stockChangeBill.getDynamicObject("org").getPkValue().toString());
                if (StringUtils.isEmpty(number)) {
                    // When the code rule yields no number, the bill falls back to xmo_ followed by
                    // an id that ORM generates for the target entity.
                    number = "xmo_" + this.genLongId(orm, targetEntityNumber);
                }
                stockChangeBill.set("billno", number);
                logger.info("------------MftXStockBotpConvertPlugin.afterConvert,setbillno:" + number);
            }
            stockChangeBills[i] = stockChangeBill;
            DynamicObjectCollection coll = stockChangeBill.getDynamicObjectCollection("stockentry");
            for (int k = 0; k < coll.size(); k++) {
                DynamicObject stockEntry = coll.get(k);
                Long bomentryid = stockEntry.getLong("bomentryid");
                // Rows with no BOM entry, or with id 0, are left out of the BOM lookup.
                if (bomentryid != null && !bomentryid.equals(0L)) {
                    bomentryIdSet.add(bomentryid);
                }
            }
            ++i;
        }
        Map<String, DynamicObject> stockNoDymMap = new HashMap<>(16);
        if (stockChangeBills != null && stockChangeBills.length > 0) {
            logger.info("------------MftXStockBotpConvertPlugin.afterConvert,load stock DynamicObject:" + entityName + ",stockChangeBills.size:" + stockChangeBills.length);
            // Stock records are keyed by stock number and loaded for the bills' own entity type.
            stockNoDymMap = StockChangeUtils.getStockNoDymMap(stockChangeBills, stockChangeBills[0].getDataEntityType().getName());
        }

        OrderBaseData baseData = new OrderBaseData();
        // Fields that convertEntry must never copy back from the snapshot, so the values derived
        // below survive for them.
        Set<String> notUpdateFieldSet = this.getNoUpdateFieldSet(entityName);
        Set<String> updateQtyFieldSet = this.getUpdateQtyFields(entityName);

        Map<Long, DynamicObject> bomEntryMap = MsBomQueryHelper.getBomEntryFromCache(bomentryIdSet);

        for (DynamicObject stockChangeBill : stockChangeBills) {
            // stock is declared outside the row loop, so once the loop ends it holds the stock of
            // the last row that had a stock id; the header product fields are then filled from
            // that stock.
            DynamicObject stock = null;
            DynamicObjectCollection stockChangeEntries = stockChangeBill.getDynamicObjectCollection("stockentry");
            for (DynamicObject stockChangeEntry : stockChangeEntries) {
                String stockId = stockChangeEntry.getString("stockid");
                if (stockId != null && !"".equals(stockId)) {

                    // A missing stockentryid becomes 0; when getStockEntry finds no match, the
                    // null branches of setStockEntryOthers apply.
                    Long stockentryid = stockChangeEntry.get("stockentryid") == null ? 0L : Long.parseLong(stockChangeEntry.getString("stockentryid"));
                    String stockNo = stockChangeEntry.getString("stockno");
                    // Every row with a stock id is expected to have its stock number in
                    // stockNoDymMap, because stock is used below without a null check.
                    stock = stockNoDymMap.get(stockNo);
                    // Only the first row that reaches this point sets the header order entry;
                    // later rows leave it as it is.
                    if (stockChangeBill.get("orderentryid") == null) {
                        stockChangeBill.set("orderentryid", stock.get("orderentryid"));
                    }

                    DynamicObject stockEntry = this.getStockEntry(stock, stockentryid);
                    if (stockEntry != null) {
                        stockChangeEntry.set("stockentryseq", stockEntry.get("seq"));
                    }

                    // Snapshot of the row as the conversion produced it, taken before the
                    // utilities below overwrite fields, so that convertEntry can restore the
                    // converted values.
                    DynamicObject oldXStockBillEntry = (DynamicObject) OrmUtils.clone(stockChangeEntry, false, true);
                    StockChangeImportUtils.changeManuBillAfterSubmit(stockChangeEntry, stockChangeBill, stock);
                    this.setStockEntryOthers(stock, stockEntry, stockChangeEntry, baseData, bomEntryMap);
                    // Must run after the derivations so that any filled converted value overrides
                    // the derived one. Fields in notUpdateFieldSet keep their derived value, and
                    // quantity fields are restored even when empty.
                    this.convertEntry(oldXStockBillEntry, stockChangeEntry, notUpdateFieldSet, updateQtyFieldSet);
                    // Auto-fill runs last, on the merged row, driven by the row's own quantity
                    // type.
                    StockChangeImportUtils.autoFillStockChange(stockChangeEntry, stockChangeEntry.getString("qtytype"), stock);
                }
            }

            if (stockChangeBill.get("productmasterid") == null && stock != null) {
                stockChangeBill.set("productmasterid", stock.get("productmasterid"));
            }

            if (stockChangeBill.get("productid") == null && stock != null) {
                stockChangeBill.set("productid", stock.get("productid"));
            }
        }


    }

    private Long genLongId(ORM orm, String entityname) {
        return orm.genLongId(entityname);
    }

    /**
     * True when both flags are equal: (true, true) and (false, false) give true, and a mixed pair
     * gives false.
     */
    private boolean isSameBoolean(boolean b1, boolean b2) {
        return b1 && b2 || !b1 && !b2;
    }

    /**
     * Copies production-order context from the stock header and the matched stock entry onto the
     * change row. stockentry is null when the row has no counterpart in the stock, and defaults
     * are applied in place of copies.
     */
    private void setStockEntryOthers(DynamicObject stock, DynamicObject stockentry, DynamicObject xStockEntry, OrderBaseData baseData, Map<Long, DynamicObject> bomEntryMap) {
        if (stockentry != null) {
            xStockEntry.set("issuemode", stockentry.get("issuemode"));
        }

        Long bomEntryId = xStockEntry.getLong("bomentryid");
        DynamicObject bomEntry = bomEntryMap.get(bomEntryId);
        // Jump-level rows always get issue mode C. Otherwise the row's flag is false, so the
        // second test reduces to the stock entry being jump-level: a row that inherited C from a
        // jump-level stock entry but is no longer jump-level is reset to A.
        if (xStockEntry.getBoolean("isjumplevel")) {
            xStockEntry.set("issuemode", "C");
        } else if (stockentry != null && "C".equals(xStockEntry.getString("issuemode")) && !this.isSameBoolean(xStockEntry.getBoolean("isjumplevel"), stockentry.getBoolean("isjumplevel"))) {
            xStockEntry.set("issuemode", "A");
        }


        xStockEntry.set("productbaseqty", stock.get("baseqty"));
        xStockEntry.set("productbaseunit", stock.get("baseunitid"));
        xStockEntry.set("producttransid", stock.get("transactiontypeid"));
        xStockEntry.set("entryorderentryid", stock.get("orderentryid"));
        xStockEntry.set("entryorderno", stock.get("orderno"));
        xStockEntry.set("prodeptorgid", stock.get("mftdeptorgid"));
        xStockEntry.set("productno", stock.get("productid"));
        DynamicObject product = stock.getDynamicObject("productid");
        DynamicObject material = (DynamicObject) xStockEntry.get("materialid");
        xStockEntry.set("rework", "false");
        // rework is stored as the string true when the row's material is the product itself,
        // compared by primary key.
        if (material != null && product != null && material.getPkValue().equals(product.getPkValue())) {
            xStockEntry.set("rework", "true");
        }

        // The demand date is the planned start time of the stock's order entry, which must be
        // present.
        xStockEntry.set("demanddate", stock.getDynamicObject("orderentryid").get("planbegintime"));
        String isbackflush = (String) xStockEntry.get("isbackflush");
        // The backflush time is taken from the stock's transaction type only for rows whose
        // isbackflush value is B.
        if ("B".equals(isbackflush)) {
            DynamicObject transac = (DynamicObject) stock.get("transactiontypeid");
            if (transac != null) {
                xStockEntry.set("backflushtime", transac.get("backflushtime"));
            }
        }

        xStockEntry.set("productconfiguredcode", stock.get("configuredcode"));
        xStockEntry.set("entrytracknumber", stock.get("tracknumber"));
        xStockEntry.set("entrybdproject", stock.get("bdproject"));
        // Over-issue and under-issue limits follow the stock entry when there is one. A row
        // without one keeps its own overissuecontrl unless that is null or empty, in which case A
        // is used.
        if (stockentry != null) {
            xStockEntry.set("overissuecontrl", stockentry.get("overissuecontrl"));
            xStockEntry.set("issinhighlimit", stockentry.get("issinhighlimit"));
            xStockEntry.set("extraratioqty", stockentry.get("extraratioqty"));
            xStockEntry.set("issinlowlimit", stockentry.get("issinlowlimit"));
            xStockEntry.set("lackraitioqty", stockentry.get("lackraitioqty"));
        } else if (xStockEntry.get("overissuecontrl") == null || "".equals(xStockEntry.get("overissuecontrl").toString())) {
            xStockEntry.set("overissuecontrl", "A");
        }

        // A supplier is looked up only when none is set and the supply mode is bos_org, from the
        // supply org id through the shared baseData.
        if (xStockEntry.get("supplierid") == null && xStockEntry.get("supplymode") != null) {
            String supplumode = (String) xStockEntry.get("supplymode");
            if ("bos_org".equals(supplumode)) {
                DynamicObject orgfield = (DynamicObject) xStockEntry.get("supplyorgid");
                if (orgfield != null) {
                    Long orgfieldId = (Long) orgfield.getPkValue();
                    xStockEntry.set("supplierid", CreateStockByBomUtils.getSupplyByBaseData(baseData, orgfieldId));
                }
            }
        }

        // A BOM row without a stock entry counterpart gets useratio 0 and pid 1 when the BOM entry
        // is a replacement, and useratio 100 and pid 0 otherwise. Both fields are in the protected
        // set, so convertEntry keeps these values.
        if (bomEntry != null && stockentry == null) {
            xStockEntry.set("useratio", 0);
            xStockEntry.set("pid", 1L);
            if (!bomEntry.getBoolean("entryisreplace")) {
                xStockEntry.set("useratio", 100);
                xStockEntry.set("pid", 0L);
            }
        }

    }

    /**
     * Linear search of the stock's entries by id. It returns null for a null stock or when no
     * entry matches.
     */
    private DynamicObject getStockEntry(DynamicObject stock, Long stockEntryId) {
        if (stock == null) {
            return null;
        }
        DynamicObjectCollection coll = stock.getDynamicObjectCollection("stockentry");
        for (DynamicObject entry : coll) {
            if (stockEntryId.equals(entry.getLong("id"))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Reads the fields to protect from pdm_updatestockfield records for this entity that have
     * status C and are enabled. It then always adds seven fields, among them id, seq, pid and
     * useratio, so these are never overwritten; duplicates collapse in the set.
     */
    public Set<String> getNoUpdateFieldSet(String entityName) {
        Set<String> fieldSet = new HashSet<>(16);
        QFilter qfilter = new QFilter("bizobject", "=", entityName);
        qfilter.and(new QFilter("status", "=", "C"));
        qfilter.and(new QFilter("enable", "=", "1"));
        Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper.loadFromCache("pdm_updatestockfield", "entryentity.fieldnumber", new QFilter[]{qfilter});
        if (dyMap != null && !dyMap.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> entrys : dyMap.entrySet()) {
                DynamicObject dy = entrys.getValue();
                DynamicObjectCollection coll = dy.getDynamicObjectCollection("entryentity");
                for (int i = 0; i < coll.size(); ++i) {
                    fieldSet.add(coll.get(i).getString("fieldnumber"));
                }
            }
        }

        fieldSet.add("id");
        fieldSet.add("srcbillentryid");
        fieldSet.add("srcbillid");
        fieldSet.add("pstockentryid");
        fieldSet.add("seq");
        fieldSet.add("pid");
        fieldSet.add("useratio");
        return fieldSet;
    }

    /**
     * Returns the same six quantity fields whatever entity is passed; convertEntry copies these
     * back even when they are empty.
     */
    public Set<String> getUpdateQtyFields(String entityName) {
        Set<String> fieldSet = new HashSet<>(16);
        fieldSet.add("qtynumerator");
        fieldSet.add("qtydenominator");
        fieldSet.add("fixscrap");
        fieldSet.add("scraprate");
        fieldSet.add("standqty");
        fieldSet.add("demandqty");
        return fieldSet;
    }

    /**
     * Decides what counts as empty for copying: null, Integer 0, an empty string, a BigDecimal
     * equal to zero by compareTo (so 0.00 counts), empty locale text and empty collections. Any
     * other value, such as a Long 0 or a Boolean false, counts as filled and is copied.
     */
    public boolean isNullValue(DynamicObject sourceEntry, IDataEntityProperty property, Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof Integer && 0 == (Integer) value) {
            return true;
        } else if (value instanceof String && StringUtils.isEmpty(value.toString())) {
            return true;
        } else if (value instanceof BigDecimal && ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
            return true;
        } else if (value instanceof OrmLocaleValue && ((OrmLocaleValue) value).isEmpty()) {
            return true;
        } else if (value instanceof MulBasedataDynamicObjectCollection && ((MulBasedataDynamicObjectCollection) value).isEmpty()) {
            return true;
        } else {
            return value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty();
        }
    }

    /**
     * Walks the properties of the snapshot's own type and writes values from sourceEntry onto
     * tragetEntry.
     */
    public void convertEntry(DynamicObject sourceEntry, DynamicObject tragetEntry, Set<String> notUpdateFieldSet, Set<String> updateQtyFieldSet) {
        DataEntityPropertyCollection properties = sourceEntry.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            // Skipped properties are those without a name or alias, multilanguagetext, those
            // without a display name, nested entry collections, protected fields and properties
            // the target lacks.
            if (StringUtils.isEmpty(propertyName) || "multilanguagetext".equalsIgnoreCase(propertyName)
                    || StringUtils.isEmpty(property.getAlias()) || property.getDisplayName() == null
                    || property instanceof EntryProp || notUpdateFieldSet.contains(propertyName)
                    || !tragetEntry.containsProperty(propertyName)) {
                continue;
            }

            // Quantity fields are copied as they are, so a zero demandqty in the snapshot replaces
            // a computed value. Other fields are copied only when isNullValue reports them filled,
            // so an empty string leaves the derived value in place.
            if (updateQtyFieldSet.contains(propertyName)) {
                tragetEntry.set(propertyName, sourceEntry.get(propertyName));
            } else if (!this.isNullValue(sourceEntry, property, sourceEntry.get(propertyName))) {
                tragetEntry.set(propertyName, sourceEntry.get(propertyName));
            }
        }
    }
}
