/*
 * Shared helpers for component-list change bills. They map an entity name to its sibling entity in
 * the same business line through a fixed name table. They gather the stock numbers, order entries
 * and entry ids referenced by a batch of change bills, and load the matching component lists,
 * operation plans, change logs and pending change bills into lookup maps. After an operation they
 * write one change-log record per change row. Map keys are strings or primary keys, as noted per
 * method, and callers must look them up in the same form.
 */
package kd.bd.mpdm.common.stockchange.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组件清单变更单公共方法
 */
public class StockChangeUtils {

    /** 实体类别下标：生产工单(0)、组件清单、工序计划、组件清单变更单、清单变更记录单 */
    public static final int STOCK = 1;
    public static final int MANFTECH = 2;
    public static final int STOCKCHANGE = 3;
    public static final int CHANGELOG = 4;

    /**
     * Each row lists one business line's entities in the index order of the constants above.
     * om_mftorder, om_mfttechnics and om_stockchangelog appear in both om rows, so lookups from
     * those columns always resolve to the om_mftstock row.
     */
    private static final String[][] ENTITY_NAMES = {
            {"pom_mftorder", "pom_mftstock", "sfc_manftech", "pom_xmftstock", "pom_stockchangelog"},
            {"om_mftorder", "om_mftstock", "om_mfttechnics", "om_xmftstock", "om_stockchangelog"},
            {"om_mftorder", "om_componentlist", "om_mfttechnics", "om_xxcomponentlist", "om_stockchangelog"}};

    /** 变更单新增行带入组件清单分录的字段 */
    private static final String[] STOCK_ENTRY_FIELDS = {"materialid", "materielmasterid", "materialunitid", "bomreversion",
            "qtytype", "useratio", "fixscrap", "scraprate", "standqty", "demandqty", "actissueqty", "unissueqty", "iscannegative",
            "childbomid", "childbomversion", "childauxpropertyid", "supplymode", "supplierid", "batchno", "supplyorgid",
            "warehouseid", "location", "outorgunitid", "outwarehouseid", "issuemode", "backflushtime", "iskeypart",
            "overissuecontrl", "issinhighlimit", "extraratioqty", "issinlowlimit", "lackraitioqty", "leadtime", "demanddate",
            "childremarks", "rejectedqty", "feedingqty", "scrapqty", "wipqty", "cansendqty", "oprno", "allotqty", "qtynumerator",
            "qtydenominator", "isbackflush", "wastagerateformula", "isstockallot", "isbomextend", "workprocedureid", "processseq",
            "oprworkcenter", "machiningtype", "outsupplier", "setuplocation", "isbulkmaterial", "useqty", "outlocation"};

    /**
     * 由实体 entityName(类别 from)得到同一业务下类别 to 的实体
     */
    public static String getEntityName(int from, int to, String entityName) {
        // Scans rows in order and returns column to of the first row whose column from equals
        // entityName. For example, from STOCKCHANGE with om_xxcomponentlist to STOCK gives
        // om_componentlist. Returns null when no row matches; from and to must lie in 0 to 4.
        for (String[] names : ENTITY_NAMES) {
            if (names[from].equals(entityName)) {
                return names[to];
            }
        }
        return null;
    }

    /**
     * 变更单分录引用的组件清单(完整对象),按清单编号
     */
    public static Map<String, DynamicObject> getStockNoDymMap(DynamicObject[] stockChangeBills, String stockChangeName) {
        Map<String, DynamicObject> stockNoDymMap = new HashMap<>(16);
        Set<String> stockNos = getStockNos(stockChangeBills);
        // Empty stock numbers are not collected, so a batch without any returns an empty map
        // without querying.
        if (stockNos.isEmpty()) {
            return stockNoDymMap;
        }
        String stockName = getEntityName(STOCKCHANGE, STOCK, stockChangeName);
        for (DynamicObject stock : loadAll(stockName, new QFilter("billno", "in", stockNos))) {
            // Keyed by the list's billno, which is the stock number the change rows carry.
            stockNoDymMap.put(stock.getString("billno"), stock);
        }
        return stockNoDymMap;
    }

    /**
     * 其他未审核变更单中已变更的清单物料：清单编号_物料 -> 变更单号
     */
    public static Map<String, String> getStockNoChangeBillnoMap(DynamicObject[] stockChangeBills, String stockChangeName) {
        Map<String, String> stockNoChangeMap = new HashMap<>(16);
        Set<String> stockNos = getStockNos(stockChangeBills);
        if (stockNos.isEmpty()) {
            return stockNoChangeMap;
        }
        // Only bills not yet audited (status other than C), and not among the bills being
        // processed, count as conflicting.
        QFilter filter = new QFilter("billstatus", "!=", "C");
        filter.and(new QFilter("stockentry.stockno", "in", stockNos));
        filter.and(new QFilter("id", "not in", getIds(stockChangeBills)));
        DynamicObjectCollection rows = QueryServiceHelper.query(stockChangeName,
                "billno, stockentry.stockno stockno, stockentry.materialid materialid", new QFilter[]{filter});
        for (DynamicObject row : rows) {
            // Each row's own stock number is checked against the requested set before it is
            // recorded.
            if (stockNos.contains(row.getString("stockno"))) {
                // The key is stockno_materialid, the same form changeExistUnAuditChangeBillno
                // builds. If several pending bills share a key, the last row read wins.
                stockNoChangeMap.put(row.getString("stockno") + "_" + row.getString("materialid"), row.getString("billno"));
            }
        }
        return stockNoChangeMap;
    }

    /**
     * 变更行的清单物料若已在其他未审核变更单中变更,返回该变更单号
     */
    public static String changeExistUnAuditChangeBillno(DynamicObject stockChangeEntry, Map<String, String> stockNoChangeMap) {
        DynamicObject material = stockChangeEntry.getDynamicObject("materialid");
        if (material == null) {
            return null;
        }
        // The key is built from the row's stock number and the material's primary key. It only
        // hits when that key's string form equals the materialid value queried in
        // getStockNoChangeBillnoMap.
        return stockNoChangeMap.get(stockChangeEntry.getString("stockno") + "_" + material.getPkValue());
    }

    /**
     * 已保存的变更单,按id
     */
    public static Map<String, DynamicObject> getStockChangeMap(DynamicObject[] stockChangeBills, String stockChangeName) {
        Map<String, DynamicObject> stockChangeMap = new HashMap<>(16);
        // Keyed by the id as a string, so callers must look up with the string form of the bill
        // id. Bills not yet saved have no row.
        DynamicObjectCollection rows = QueryServiceHelper.query(stockChangeName, "id, billno, billstatus",
                new QFilter[]{new QFilter("id", "in", getIds(stockChangeBills))});
        for (DynamicObject row : rows) {
            stockChangeMap.put(row.getString("id"), row);
        }
        return stockChangeMap;
    }

    /**
     * 变更行工单分录对应的工序计划,按工单分录id
     */
    public static Map<String, DynamicObject> getManftechMap(DynamicObject[] stockChangeBills, String stockChangeName) {
        Map<String, DynamicObject> manftechMap = new HashMap<>(16);
        Set<Object> orderEntryIds = new HashSet<>(16);
        for (DynamicObject bill : stockChangeBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("stockentry")) {
                // Change rows that do not reference an order entry are ignored.
                DynamicObject orderEntry = entry.getDynamicObject("entryorderentryid");
                if (orderEntry != null) {
                    orderEntryIds.add(orderEntry.getPkValue());
                }
            }
        }
        if (orderEntryIds.isEmpty()) {
            return manftechMap;
        }
        String manftechName = getEntityName(STOCKCHANGE, MANFTECH, stockChangeName);
        for (DynamicObject manftech : loadAll(manftechName, new QFilter("mftentryseq", "in", orderEntryIds))) {
            // Operation plans are matched through their mftentryseq reference and keyed by that
            // reference's id as a string.
            manftechMap.put(manftech.getDynamicObject("mftentryseq").getPkValue().toString(), manftech);
        }
        return manftechMap;
    }

    /**
     * 变更行的清单变更记录单,按变更单分录id
     */
    public static Map<String, DynamicObject> getStockChangeLogMap(DynamicObject[] stockChangeBills, String stockChangeName) {
        Map<String, DynamicObject> logMap = new HashMap<>(16);
        Set<Object> entryIds = new HashSet<>(16);
        for (DynamicObject bill : stockChangeBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("stockentry")) {
                // Every change row's id is collected, including rows that have no log yet.
                entryIds.add(entry.getPkValue());
            }
        }
        if (entryIds.isEmpty()) {
            return logMap;
        }
        String logName = getEntityName(STOCKCHANGE, CHANGELOG, stockChangeName);
        for (DynamicObject log : loadAll(logName, new QFilter("xstockentryid", "in", entryIds))) {
            // Keyed by xstockentryid as a string, so afterLog can look it up with
            // entry.getPkValue().toString().
            logMap.put(log.getString("xstockentryid"), log);
        }
        return logMap;
    }

    /**
     * 变更单所引用组件清单的分录(F层对象),按清单分录id
     */
    public static Map<Object, DynamicObject> getStockF7Map(DynamicObject[] stockChangeBills, String stockName) {
        Map<Object, DynamicObject> stockF7Map = new HashMap<>(16);
        Set<String> stockNos = getStockNos(stockChangeBills);
        if (stockNos.isEmpty()) {
            return stockF7Map;
        }
        // stockName is used as given, and every entry of each referenced list is included, not
        // only the entries the change rows point at.
        for (DynamicObject stock : loadAll(stockName, new QFilter("billno", "in", stockNos))) {
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                stockF7Map.put(stockEntry.getPkValue(), stockEntry);
            }
        }
        return stockF7Map;
    }

    /**
     * 变更单新增行带入组件清单分录的字段
     */
    public static Set<String> getAllStockEentryFields(String stockChangeName) {
        // Returns a fresh LinkedHashSet on every call, in STOCK_ENTRY_FIELDS order, so callers can
        // add or remove fields freely.
        return new LinkedHashSet<>(Arrays.asList(STOCK_ENTRY_FIELDS));
    }

    /**
     * 记录清单变更记录单：每个变更行一条,状态随变更单
     */
    public static void afterLog(AfterOperationArgs e) {
        DynamicObject[] stockChangeBills = e.getDataEntities();
        if (stockChangeBills == null || stockChangeBills.length == 0) {
            return;
        }
        // The log entity is derived from the first bill's type, so every bill in the batch is
        // treated as the same change-bill entity.
        String stockChangeName = stockChangeBills[0].getDataEntityType().getName();
        String logName = getEntityName(STOCKCHANGE, CHANGELOG, stockChangeName);
        // Existing logs are loaded first, so re-running the operation updates each row's record
        // instead of adding a second one.
        Map<String, DynamicObject> logMap = getStockChangeLogMap(stockChangeBills, stockChangeName);
        List<DynamicObject> logs = new ArrayList<>(16);
        for (DynamicObject bill : stockChangeBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("stockentry")) {
                DynamicObject log = logMap.get(entry.getPkValue().toString());
                if (log == null) {
                    log = BusinessDataServiceHelper.newDynamicObject(logName);
                }
                log.set("billno", bill.getString("billno"));
                // The log copies the bill's current status, keeping it in step with the bill at
                // each operation that calls this.
                log.set("billstatus", bill.getString("billstatus"));
                log.set("xstockid", bill.getPkValue());
                log.set("xstockentryid", entry.getPkValue());
                log.set("stockno", entry.getString("stockno"));
                log.set("stockid", entry.getString("stockid"));
                log.set("entrychangetype", entry.getString("entrychangetype"));
                log.set("materialid", entry.getDynamicObject("materialid"));
                log.set("demandqty", entry.getBigDecimal("demandqty"));
                // The source list entry is set only when the change row names one; otherwise a
                // reused log keeps its previous entryidf.
                if (StringUtils.isNotEmpty(entry.getString("stockentryid"))) {
                    log.set("entryidf", entry.get("stockentryid"));
                }
                logs.add(log);
            }
        }
        // All logs, new and updated, are saved together in one call after the loops.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * Collects the distinct non-empty stock numbers from every row of every bill.
     */
    private static Set<String> getStockNos(DynamicObject[] stockChangeBills) {
        Set<String> values = new HashSet<>(16);
        for (DynamicObject bill : stockChangeBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("stockentry")) {
                String value = entry.getString("stockno");
                if (StringUtils.isNotEmpty(value)) {
                    values.add(value);
                }
            }
        }
        return values;
    }

    private static List<Object> getIds(DynamicObject[] bills) {
        // Collects bill primary keys in array order for the id filters above.
        List<Object> ids = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            ids.add(bill.getPkValue());
        }
        return ids;
    }

    private static DynamicObject[] loadAll(String entityName, QFilter filter) {
        // Works in two steps: a light query of the ids that match the filter, then a full load of
        // those objects. The LinkedHashSet drops repeated ids while keeping query order.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id", new QFilter[]{filter});
        Set<Object> ids = new LinkedHashSet<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.get("id"));
        }
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName));
    }
}
