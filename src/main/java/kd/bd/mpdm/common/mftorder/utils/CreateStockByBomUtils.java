/*
 * Builds component list rows for orders from their BOMs and sets links between list rows.
 * expandBomStocks walks each list, finds its order entry in the shared OrderBaseData, reads the
 * BOM and transaction type from cache, and appends one row per BOM entry that has a material.
 * Units and quantities come from MPDMMftGenStocksUtils, and updateRepPid then runs once over all
 * lists. OrderBaseData also caches wastage formulas by org and material, and suppliers by supply
 * org.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CreateStockByBomUtils {

    /**
     * 设置新增清单分录的P层清单分录ID:未指定上层分录的行即为其P层行
     */
    public static void setPStockEntryId(DynamicObject stock, List<DynamicObject> stockEntryList) {
        for (DynamicObject stockEntry : stockEntryList) {
            // A pstockentryid of 0 means no upper row, so the row becomes its own top row; rows
            // with a value keep it.
            if (stockEntry.getLong("pstockentryid") == 0L) {
                stockEntry.set("pstockentryid", stockEntry.getPkValue());
            }
        }
    }

    /**
     * 按工单行的BOM展开组件清单分录：每个BOM子项一行，带出物料、单位、标准用量与需求用量、仓库、供货与需求日期；
     * 替代行的pid为同一替代方案主料行的ID
     */
    public static void expandBomStocks(List<DynamicObject> stocks, OrderBaseData baseData) {
        for (DynamicObject stock : stocks) {
            DynamicObject orderEntry = getOrderEntry(stock, baseData);
            // Lists without an order entry, a BOM reference or a cached BOM get no rows.
            DynamicObject bomRef = orderEntry == null ? null : orderEntry.getDynamicObject("bomid");
            DynamicObject bom = bomRef == null ? null : MsBomQueryHelper.getDataCacheByID(bomRef.getPkValue());
            if (bom == null) {
                continue;
            }
            DynamicObject transType = stock.getDynamicObject("transactiontypeid");
            transType = transType == null ? null : TransactionTypeQueryHelper.getDataCacheByID(transType.getPkValue());
            // Without a transaction type, loss is not considered and the material source defaults
            // to A, so warehouses come from the BOM entry.
            boolean considerLoss = transType != null && transType.getBoolean("isconsiderloss");
            String materialSource = transType == null ? "A" : transType.getString("materialsource");
            DynamicObject org = stock.getDynamicObject("org");
            DynamicObject product = stock.getDynamicObject("productid");
            DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
            for (DynamicObject bomEntry : bom.getDynamicObjectCollection("entry")) {
                DynamicObject material = bomEntry.getDynamicObject("entrymaterial");
                if (material == null) {
                    continue;
                }
                DynamicObject stockEntry = stockEntrys.addNew();
                // Each new row gets a fresh long id at once, before it is saved.
                stockEntry.set("id", ID.genLongId());
                stockEntry.set("materialid", material);
                stockEntry.set("materielmasterid", material.getDynamicObject("masterid"));
                stockEntry.set("materialunitid", MPDMMftGenStocksUtils.getEntryUnit(bomEntry, material));
                stockEntry.set("qtytype", bomEntry.get("entryqtytype"));
                stockEntry.set("qtynumerator", bomEntry.get("entryqtynumerator"));
                stockEntry.set("qtydenominator", bomEntry.get("entryqtydenominator"));
                stockEntry.set("scraprate", bomEntry.get("entryscraprate"));
                stockEntry.set("fixscrap", bomEntry.get("entryfixscrap"));
                // stockEntry is passed in after its quantity type, numerator, denominator and
                // scrap fields are set, so the helper can see them; demand qty follows once the
                // wastage formula is on the row.
                stockEntry.set("standqty", MPDMMftGenStocksUtils.getStandQty(bomEntry, orderEntry, stockEntry));
                String wastageRateFormula = getWastageRateFormula(baseData, org, material, considerLoss);
                stockEntry.set("wastagerateformula", wastageRateFormula);
                stockEntry.set("demandqty", MPDMMftGenStocksUtils.getDemandQty(bomEntry, considerLoss, stockEntry,
                    wastageRateFormula));
                stockEntry.set("overissuecontrl", "A");
                // Over-issue and under-issue quantities both start equal to the demand qty.
                stockEntry.set("extraratioqty", stockEntry.get("demandqty"));
                stockEntry.set("lackraitioqty", stockEntry.get("demandqty"));
                // Source B fills warehouse data from the material, any other value from the BOM
                // entry.
                if ("B".equals(materialSource)) {
                    CreateStockUtils.setStockEntryByMftInfoExPandWarehouse(stockEntry, material);
                } else {
                    CreateStockUtils.setStockEntryByBomInfoExPandWarehouse(stockEntry, bomEntry);
                }
                stockEntry.set("supplymode", bomEntry.get("entryownertype"));
                stockEntry.set("supplierid", bomEntry.get("entryowner"));
                // When the owner type is an org and a supply org is set, the supplier becomes that
                // org's internal supplier, which is null when none exists.
                if ("bos_org".equals(bomEntry.getString("entryownertype")) && stockEntry.getDynamicObject("supplyorgid") != null) {
                    stockEntry.set("supplierid", getSupplyByBaseData(baseData, stockEntry.getDynamicObject("supplyorgid").getLong("id")));
                }
                stockEntry.set("leadtime", bomEntry.get("entryleadtime"));
                stockEntry.set("demanddate", getDemandDate(org, orderEntry.getDate("planbegintime"), stockEntry,
                    orderEntry.getDate("planendtime")));
                stockEntry.set("bomentryid", bomEntry.getPkValue());
                stockEntry.set("bomreversion", bomEntry.get("entryversion"));
                stockEntry.set("childauxpropertyid", bomEntry.get("entryauxproperty"));
                stockEntry.set("oprno", bomEntry.get("entryoperationnumber"));
                stockEntry.set("processseq", bomEntry.get("entryprocessseq"));
                stockEntry.set("replaceplan", bomEntry.get("entryreplaceplan"));
                stockEntry.set("ismainreplace", bomEntry.get("entryisreplaceplanmm"));
                stockEntry.set("priority", bomEntry.get("reppriority"));
                boolean isReplace = bomEntry.getBoolean("entryisreplace");
                // Substitute rows start with use ratio 0 and the others with 100; pid is reset to
                // 0 before updateRepPid runs.
                stockEntry.set("useratio", isReplace ? 0 : 100);
                stockEntry.set("pid", 0L);
                stockEntry.set("isjumplevel", bomEntry.get("entryisjumplevel"));
                // Jump-level rows get issue mode C; other rows keep their default.
                if (stockEntry.getBoolean("isjumplevel")) {
                    stockEntry.set("issuemode", "C");
                }
                stockEntry.set("childbomid", bom);
                stockEntry.set("parentmaterial", bom.get("material"));
                // A row is marked rework when its material is the list's own product.
                stockEntry.set("rework", product != null && product.getPkValue().equals(material.getPkValue()));
                stockEntry.set("isbomextend", true);
                stockEntry.set("sourcetype", "A");
                // Sendable and unsent quantities are computed last, from the fully filled row.
                stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
                stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
            }
        }
        // Runs once after every list is expanded, including lists that got no rows.
        MPDMMftGenStocksUtils.updateRepPid(stocks);
    }

    /** 清单所属工单行：基础数据中的工单上 id 为清单"orderentryid"的行，没有时为清单引用的工单行 */
    private static DynamicObject getOrderEntry(DynamicObject stock, OrderBaseData baseData) {
        DynamicObject orderEntryRef = stock.getDynamicObject("orderentryid");
        if (orderEntryRef == null) {
            return null;
        }
        // The entry from the order loaded in OrderBaseData, matched by primary key, is preferred;
        // when that order is missing or has no match, the list's own reference is returned.
        DynamicObject order = baseData.getOrderMap().get(stock.getLong("orderid"));
        if (order != null) {
            for (DynamicObject orderEntry : order.getDynamicObjectCollection("treeentryentity")) {
                if (orderEntry.getPkValue().equals(orderEntryRef.getPkValue())) {
                    return orderEntry;
                }
            }
        }
        return orderEntryRef;
    }

    /** 损耗率公式：物料计划信息上设置的优先，否则考虑损耗时为 B，不考虑时为空 */
    private static String getWastageRateFormula(OrderBaseData baseData, DynamicObject org, DynamicObject material,
        boolean considerLoss) {
        DynamicObject master = material.getDynamicObject("masterid");
        if (org != null && master != null) {
            // Order of sources: the cached value in OrderBaseData, then the material plan's
            // non-empty formula, then B when loss is considered, else an empty string. A plan
            // value found here is not written back to the cache.
            String formula = baseData.getOrgMasterWast(org.getLong("id"), master.getLong("id"));
            if (formula == null) {
                DynamicObject plan = MaterialPlanQueryHelper.getDataCacheByMaterial(master, org);
                formula = plan == null || plan.getString("wastagerateformula").isEmpty() ? null
                    : plan.getString("wastagerateformula");
            }
            if (formula != null) {
                return formula;
            }
        }
        return considerLoss ? "B" : "";
    }

    /**
     * 需求日期 = 工单行计划开工时间 + 子项提前期(天，负数为提前)；没有开工时间时取完工时间
     */
    public static Date getDemandDate(DynamicObject org, Date planBeginTime, DynamicObject stockEntry, Date planEndTime) {
        Date base = planBeginTime == null ? planEndTime : planBeginTime;
        // With both times null there is no demand date.
        if (base == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(base);
        // Example: a begin time on the 10th with lead time -3 gives the 7th at the same time of
        // day; Calendar rolls month ends over.
        calendar.add(Calendar.DAY_OF_MONTH, stockEntry.getInt("leadtime"));
        return calendar.getTime();
    }

    /**
     * 分录上基础资料字段的id文本，为空时为"0"
     */
    public static String getDymId(DynamicObject stockEntry, String field) {
        DynamicObject value = stockEntry.getDynamicObject(field);
        // A missing value and an id of 0 give the same text.
        return value == null ? "0" : value.getPkValue().toString();
    }

    /**
     * 供货组织对应的内部供应商(bd_supplier.internal_company)，查过的缓存在基础数据中
     */
    public static DynamicObject getSupplyByBaseData(OrderBaseData baseData, Long orgId) {
        // containsKey rather than get, so an org with no supplier, stored as null, is not queried
        // again; with several matches the first loaded one is used.
        if (!baseData.getOrgSupplierMap().containsKey(orgId)) {
            DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id,number,internal_company",
                new QFilter[] {new QFilter("internal_company", "=", orgId)});
            baseData.getOrgSupplierMap().put(orgId, suppliers.length == 0 ? null : suppliers[0]);
        }
        return baseData.getOrgSupplierMap().get(orgId);
    }

    /**
     * 变更推回组件清单时新增的分录：按所属清单设置其P层分录
     */
    public static void setParentEntryId(List<DynamicObject> stocks, List<DynamicObject> addStockEntryList) {
        for (DynamicObject stock : stocks) {
            List<DynamicObject> stockEntrys = new ArrayList<>();
            for (DynamicObject stockEntry : addStockEntryList) {
                // Each added row goes to the list whose stockentry collection contains it; a row
                // in no list is skipped. Cost grows with lists × added rows.
                if (stock.getDynamicObjectCollection("stockentry").contains(stockEntry)) {
                    stockEntrys.add(stockEntry);
                }
            }
            setPStockEntryId(stock, stockEntrys);
        }
    }
}
