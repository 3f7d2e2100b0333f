/*
 * Applies audited stock change bills to their production stock lists, then relinks, re-saves and
 * announces the result. Inside the transaction, each change entry of type A adds a new row to its
 * stock list and each entry of type B overwrites a matching row. Both work on stock lists,
 * order-tech objects and change logs cached in three instance maps, and all cached stock lists are
 * then saved. After the transaction, entries without a link to the stock table get one rebuilt
 * from those same cached stock lists. The bills are then re-saved with an audit flag, their change
 * logs are written with status C, and an auditCalMaterial event is raised for the affected orders.
 * The maps filled in beginOperationTransaction are read again in afterExecuteOperationTransaction,
 * so both hooks must run in that order on the same plugin instance.
 */
package kd.bd.mpdm.opplugin.stockchange;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.stockchange.utils.ChangeConfigUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bd.mpdm.opplugin.stockchange.validator.StockChangeAuditValidator;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 *  @描述：组件清单变更单审核操作
 */
public class StockChangeAuditTplOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(StockChangeAuditTplOp.class);

    /**
     * Stock lists keyed by the stock number carried on change entries; filled in
     * beginOperationTransaction, edited in place and saved there, then read again after the
     * transaction to rebuild links.
     */
    Map<String, DynamicObject> stockNoDymMap = new HashMap<>(16);

    /**
     * Order-tech objects keyed by the string primary key of a stock list's orderentryid, used to
     * fill manufacturing data on stock rows and change entries.
     */
    Map<String, DynamicObject> manftechMap = new HashMap<>(16);

    //清单变更记录单
    Map<String, DynamicObject> stockChangeLogMap = new HashMap<>(16);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds every field the audit reads or writes to the loaded set, so change entries arrive
        // with their link rows, stock references and sequence numbers; a field left out here would
        // read as empty in the hooks below.
        List<String> filds = e.getFieldKeys();
        //分录
        filds.add("stockentry");
        //备注
        filds.add("id");
        filds.add("reason");
        //创建信息
        filds.add("createtime");
        filds.add("creator");
        //entryidf
        filds.add("stockentry.entryidf");
        filds.add("stockentry.entryorderentryid");
        //上游字段
        filds.add("stockentry.stockentry_lk");
        filds.add("stockentry.stockentry_lk_stableid");
        filds.add("stockentry.stockentry_lk_sbillid");
        filds.add("stockentry.stockentry_lk_sid");
        //生产清单关联
        filds.add("stockentry.stockno");
        filds.add("stockentry.stockid");
        filds.add("stockentry.productno");
        filds.add("stockentry.materielmasterid");
        filds.add("stockentry.entryorderentryid");
        filds.add("stockentry.stockentryid");
        filds.add("stockentry.stockentryseq");
        filds.add("stockentry.seq");
        filds.add("stockentry.sourcetype");
        //供应商
        filds.add("orderentryid.supplier");
        //上游单据ID
        filds.add("stockentry.pid");
        //期初单据
        filds.add("isinitbill");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        //校验规则
        e.addValidator(new StockChangeAuditValidator());
    }

    /**
     * Runs inside the audit transaction: loads the three caches, applies each change entry to its
     * stock list, then saves the stock lists in the same transaction as the audit.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] stockChangeBills = e.getDataEntities();
        logger.info("组件清单变更单审核beginOperationTransaction");
        // The entity name is taken from the first bill only, so the array must be non-empty and
        // every bill in one call must share that entity type.
        String stockChangeName = stockChangeBills[0].getDataEntityType().getName();
        //可用的生产清单集合,Map<stockNo,DynamicObject> 根据变更单的清单编号获取来的清单缓存
        stockNoDymMap = StockChangeUtils.getStockNoDymMap(stockChangeBills, stockChangeName);
        //可用的工单对象map
        manftechMap = StockChangeUtils.getManftechMap(stockChangeBills, stockChangeName);
        //可用的清单变更记录单对象map
        stockChangeLogMap = StockChangeUtils.getStockChangeLogMap(stockChangeBills, stockChangeName);

        // Collects the newly created stock rows per stock number; only type A entries add to it,
        // and each stock number appears once however many rows it gains.
        Map<String, List<DynamicObject>> addStockMap = new HashMap<>(16);
        for (int i = 0; i < stockChangeBills.length; i++) {
            DynamicObject stockChangeBill = stockChangeBills[i];
            DynamicObjectCollection entryCol = stockChangeBill.getDynamicObjectCollection("stockentry");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject stockChangeEntry = entryCol.get(j);
                //更新生产清单
                this.changeManuBillAfterAudit(stockChangeEntry, stockChangeName, addStockMap);
            }
        }
        // For each stock list that gained rows, P-layer entry IDs are set on just those rows, and
        // the whole set of lists is then passed to updateRepPid for upstream BOTP linkage before
        // the save below.
        if (!addStockMap.isEmpty()) {
            List<DynamicObject> saveBomStocks = new ArrayList<>(16);
            for (Map.Entry<String, List<DynamicObject>> stocks : addStockMap.entrySet()) {
                DynamicObject stock = stockNoDymMap.get(stocks.getKey());
                List<DynamicObject> stockEntryList = stocks.getValue();
                //设置P层清单ID
                CreateStockByBomUtils.setPStockEntryId(stock, stockEntryList);
                saveBomStocks.add(stock);
            }
            //联动上游BOTP
            MPDMMftGenStocksUtils.updateRepPid(saveBomStocks);
        }
        // Saves every stock list in the cache, not only those an entry actually touched.
        if (!stockNoDymMap.isEmpty()) {
            Collection<DynamicObject> values = stockNoDymMap.values();
            SaveServiceHelper.save(values.toArray(new DynamicObject[values.size()]));
        }

    }

    /**
     * Joins the result's top-level message, when present, with each error or validation message
     * back to back with no separator; an empty string means the result carried no messages.
     */
    public static String getErrDetail(final OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        if (optResult.getMessage() != null) {
            errDetail.append(optResult.getMessage());
        }
        for (final IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }
        return errDetail.toString();
    }

    private void changeChangeLogStatus(DynamicObject stockChangeEntry) {
        // The log is looked up by the change entry's primary key as a string and must exist; the
        // status change is only persisted by the update call in afterExecuteOperationTransaction.
        String stockChangeEntryId = stockChangeEntry.getPkValue().toString();
        DynamicObject changeLog = stockChangeLogMap.get(stockChangeEntryId);
        changeLog.set("billstatus", "C");
    }

    /**
     * Runs after the audit transaction: rebuilds missing upstream links for the change entries,
     * re-saves the bills, persists the change-log changes and raises the material recalculation
     * event.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        logger.info("组件清单变更单审核afterExecuteOperationTransaction");
        DynamicObject[] stockChangeBills = e.getDataEntities();
        String stockChangeName = stockChangeBills[0].getDataEntityType().getName();
        // Both the stock list and the order entity names are derived from the change bill's entity
        // name rather than fixed.
        String stockName = StockChangeUtils.getEntityName(StockChangeUtils.STOCKCHANGE, StockChangeUtils.STOCK, stockChangeName);
        String orderName = StockChangeUtils.getEntityName(StockChangeUtils.STOCKCHANGE, 0, stockChangeName);
        // The stock list's table ID marks a link row as pointing at a stock list, both when
        // checking for an existing link and when writing a new one.
        TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(stockName, stockName);
        // The same order-entry IDs are kept twice: as strings for the event payload and as raw key
        // values for the in-filter on the order query.
        Set<String> billEntityIds = new HashSet<>(20);
        Set<Object> billEntryIdSets = new HashSet<>(20);
        Set<String> billIds = new HashSet<>(20);
        //清单分录ID与F层对象的映射
        Map<Object, DynamicObject> stockF7Map = StockChangeUtils.getStockF7Map(stockChangeBills, stockName);

        for (int i = 0; i < stockChangeBills.length; i++) {
            DynamicObject stockChangeBill = stockChangeBills[i];
            DynamicObjectCollection entryCol = stockChangeBill.getDynamicObjectCollection("stockentry");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject stockChangeEntry = entryCol.get(j);
                //关联关系
                DynamicObjectCollection linkRows = stockChangeEntry.getDynamicObjectCollection("stockentry_lk");
                //产计汇总所需的分录ID.
                billEntityIds.add(stockChangeEntry.getDynamicObject("entryorderentryid").getPkValue().toString());
                billEntryIdSets.add(stockChangeEntry.getDynamicObject("entryorderentryid").getPkValue());
                // Only entries with no link row to the stock table get one; an entry that is
                // already linked keeps its link rows and stockentryid unchanged.
                if (!this.checkHasStockBotpLink(linkRows, srcTableDefine.getTableId())) {
                    String stockNo = stockChangeEntry.getString("stockno");
                    String stockid = stockChangeEntry.getString("stockid");
                    // Entries without a stock number skip relinking but have already been added to
                    // both recalculation sets above.
                    if (StringUtils.isEmpty(stockNo)) {
                        continue;
                    }
                    DynamicObject stockBill = stockNoDymMap.get(stockNo);
                    // stockentryseq is the 1-based row number, such as the one written by
                    // changeBillForNew, so seq-1 is the row's index in the cached stock list. For
                    // example, a row added to a list of 4 rows gets seq 5 and is read back from
                    // index 4. The value must parse as an integer, and the stock number must be in
                    // the cache.
                    int  stockentryseq = Integer.parseInt(stockChangeEntry.getString("stockentryseq"));
                    DynamicObject stockEntry = stockBill.getDynamicObjectCollection("stockentry").get(stockentryseq-1);
                    // stockentryid is overwritten with the saved row's key, which is then parsed
                    // to a Long to look up the F-layer object by stock row ID.
                    stockChangeEntry.set("stockentryid",stockEntry.getPkValue());
                    //重建清单分录的分录ID与F层id关联的关系
                    stockChangeEntry.set("entryidf" ,stockF7Map.get(Long.parseLong(stockChangeEntry.getString("stockentryid"))));

                    //构建上游BOTP数据关联
                    DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                    // The new link row records source table, source bill ID and source row ID;
                    // checkHasStockBotpLink recognises it later by the table ID alone.
                    linkRow.set("stockentry_lk_stableid", srcTableDefine.getTableId());
                    linkRow.set("stockentry_lk_sbillid", stockid);
                    linkRow.set("stockentry_lk_sid", stockEntry.getPkValue());
                    linkRows.add(linkRow);
                }
            }
            //更新清单变更记录单
            for (DynamicObject stockChangeEntry : entryCol) {
                // Runs for every entry, including those skipped above, so each change entry must
                // have a log in stockChangeLogMap.
                this.changeChangeLogStatus(stockChangeEntry);
            }
        }
        OperateOption option = OperateOption.create();
        // The aduittosave variable tells StockChangeSaveTplOp that this save comes from audit, so
        // that plugin skips its own logging.
        option.setVariableValue("aduittosave", "aduitToSave");
        // The save operation persists the rebuilt link rows, stockentryid and entryidf; if it
        // fails, a KDBizException is thrown carrying every message from getErrDetail.
        OperationResult saveResult = SaveServiceHelper.saveOperate(stockChangeName, stockChangeBills, option);
        if (!saveResult.isSuccess()) {
            throw new KDBizException(getErrDetail(saveResult));
        }

        //更新清单变更记录单
        if (!stockChangeLogMap.isEmpty()) {
            // Logs changed by changeChangeLogStatus and updateChangeLog are written directly with
            // update rather than through a save operation.
            Collection<DynamicObject> values = stockChangeLogMap.values();
            SaveServiceHelper.update(values.toArray(new DynamicObject[values.size()]));

        }
        //库存及产计数据调整
        if (CollectionUtils.isNotEmpty(billEntryIdSets)) {
            // Finds the orders whose tree entries hold any of the collected order-entry IDs; the
            // dataset is closed in finally even if reading fails.
            DataSet dataSet = QueryServiceHelper.queryDataSet("QueryOrderIds", orderName, "id",
                    new QFilter[]{new QFilter("treeentryentity.id", "in", billEntryIdSets)}, "");
            try {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    billIds.add(row.get("id").toString());
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
        // The event fires only when both the entry IDs and the orders found for them are
        // non-empty; the payload carries both sets plus fixed flags such as operate=audit,
        // serialised as JSON with fastjson.
        if (!billEntityIds.isEmpty() && !billIds.isEmpty()) {
            Map<String, Object> calparam = new HashMap<>();
            calparam.put("orderentryids", billEntityIds);
            calparam.put("orderids", billIds);
            calparam.put("operate", "audit");
            calparam.put("iscloseorder", "1");
            calparam.put("modetype", "1");
            calparam.put("isautocal", "0");
            calparam.put("isautoflag", "0");
            calparam.put("appId", "pom");
            EventServiceHelper.triggerEventSubscribe("auditCalMaterial", JSON.toJSONString(calparam));
        }
    }

    /**
     * 审核后  生产清单更改策略。
     */
    private void changeManuBillAfterAudit(DynamicObject stockChangeEntry, String stockChangeName, Map<String, List<DynamicObject>> addStockMap) {
        // Type A adds a new stock row and type B changes an existing one; any other change type,
        // including null, leaves the stock list untouched here.
        String changeType = stockChangeEntry.getString("entrychangetype");
        if (StringUtils.equals("A", changeType)) {//新增策略
            this.changeBillForNew(stockChangeEntry, stockChangeName, addStockMap);
        } else if (StringUtils.equals("B", changeType)) {//更改策略
            this.changeBillForChange(stockChangeEntry);
        }

    }

    private void changeBillForChange(DynamicObject stockChangeEntry) {
        // Needs both a stock number and a target row ID; the row is matched by comparing primary
        // keys as strings, and if no row matches, nothing changes.
        String stockNo = stockChangeEntry.getString("stockno");
        String stockEntryid = stockChangeEntry.getString("stockentryid");
        if (StringUtils.isEmpty(stockNo) || StringUtils.isEmpty(stockEntryid)) {
            return;
        }
        DynamicObject stockBill = stockNoDymMap.get(stockNo);
        DynamicObjectCollection entryCol = stockBill.getDynamicObjectCollection("stockentry");
        String stockName = stockBill.getDataEntityType().getName();
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject stockBillEntry = entryCol.get(i);
            if (StringUtils.equals(stockBillEntry.getPkValue().toString(), stockEntryid)) {
                // The matched row first takes the configured change values, then its manufacturing
                // data is refreshed from the cached order tech.
                this.updateStockEntry(stockBillEntry, stockChangeEntry, stockName);

                this.updateMftStockEntry(stockBill, stockBillEntry);
            }
        }

    }

    /**
     * 更新清单分录
     */
    private void updateStockEntry(DynamicObject stockBillEntry, DynamicObject stockChangeEntry, String stockName) {
        // Values are copied only when both rows carry a material and it is the same one; a change
        // that swaps the material leaves the stock row and its quantities as they were.
        DynamicObject materialOld = stockBillEntry.getDynamicObject("materialid");
        DynamicObject materialNew = stockChangeEntry.getDynamicObject("materialid");
        if (materialOld == null || materialNew == null) {
            return;
        }
        if (!materialOld.getPkValue().equals(materialNew.getPkValue())) {
             return;
        }
        // The copied columns come from the change configuration for the stock list entity under
        // key b, so configuration decides which fields change.
        String[] fields = ChangeConfigUtils.getEntryFields(StockChangeUtils.getEntityName(StockChangeUtils.STOCK, StockChangeUtils.STOCKCHANGE, stockName), "b");
        for (int i = 0; i < fields.length; i++) {
            String propertyName = fields[i];
            stockBillEntry.set(propertyName, stockChangeEntry.get(propertyName));
        }
        this.reCalQty(stockBillEntry, stockChangeEntry);
    }

    /**
     * 重算相关数量(仅根据变更值关联清单重算)
     */
    private void reCalQty(DynamicObject stockBillEntry, DynamicObject stockChangeEntry) {
        // Consumed quantity is issued minus rejected plus fed. Unissued is the new demand minus
        // that and may go negative, while sendable is floored at zero. For example, issued 10,
        // rejected 2 and fed 1 give 9; demand 12 leaves 3 unissued, and extra-ratio 8 gives
        // 8-9=-1, which is stored as 0. All five quantities must be non-null.
        BigDecimal actissueqty = stockBillEntry.getBigDecimal("actissueqty");
        BigDecimal rejectedqty = stockBillEntry.getBigDecimal("rejectedqty");
        BigDecimal feedingqty = stockBillEntry.getBigDecimal("feedingqty");
        BigDecimal demandqty = stockChangeEntry.getBigDecimal("demandqty");
        BigDecimal extraratioqty = stockChangeEntry.getBigDecimal("extraratioqty");
        BigDecimal calQty = actissueqty.subtract(rejectedqty).add(feedingqty);
        stockBillEntry.set("unissueqty", demandqty.subtract(calQty));
        stockBillEntry.set("cansendqty", extraratioqty.subtract(calQty).compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : extraratioqty.subtract(calQty));
    }

    /**
     * 新增生产清单分录
     */
    private void changeBillForNew(DynamicObject stockChangeEntry, String stockChangeName, Map<String, List<DynamicObject>> addStockMap) {
        // Appends the change entry as a new row at the end of its stock list; an empty stock
        // number or a stock list missing from the cache means nothing is added.
        String stockNo = stockChangeEntry.getString("stockno");
        if (StringUtils.isEmpty(stockNo)) {
            return;
        }
        DynamicObject stock = stockNoDymMap.get(stockNo);
        if (stock == null) {
            return;
        }
        DynamicObjectCollection stockEntryCol = stock.getDynamicObjectCollection("stockentry");
        DynamicObjectType dynamicObjectType = stockEntryCol.getDynamicObjectType();
        DynamicObject stockEntry = (DynamicObject) dynamicObjectType.createInstance();
        //清单分录新增,设置分录值
        Set<String> stockFields = StockChangeUtils.getAllStockEentryFields(stockChangeName);
        // Each field in the shared stock row field set is copied by name, and pid is copied
        // separately below.
        for (String stockField : stockFields) {
            stockEntry.set(stockField, stockChangeEntry.get(stockField));
        }
        stockEntry.set("pid", stockChangeEntry.get("pid"));
        // seq is taken before the row is added, so a list of 4 rows gives the new row 5, matching
        // the 1-based index read back in afterExecuteOperationTransaction.
        int seq = stockEntryCol.size() + 1;

        //设置分录id
        IDataEntityType type = stockEntry.getDataEntityType();
        // The primary key is drawn from the sequence now because it is written back to the change
        // entry and change log below, before the stock list is saved.
        DBRoute rt = new DBRoute(type.getDBRouteKey());
        SequenceReader seqReader = new SequenceReader(rt);
        seqReader.autoSetPrimaryKey(new DynamicObject[]{stockEntry}, type);
        //seq
        stockEntry.set("seq", seq);
        stockEntry.set("sourcetype", stockChangeEntry.get("sourcetype"));

        // Manufacturing data is filled from the order tech of the stock list's order entry, if
        // cached; the change entry gets the same treatment below.
        this.updateMftStockEntry(stock, stockEntry);

        stockEntryCol.add(stockEntry);

        // The cast expects seq to be stored as an Integer; only entries with seq of 1 or more get
        // the new row's ID, its seq and a change-log link.
        int changeSeq = (Integer) stockChangeEntry.get("seq");

        //变更分录回写新增的生产清单分录
        if (changeSeq >= 1) {
            stockChangeEntry.set("stockentryid", stockEntry.getPkValue());
            stockChangeEntry.set("stockentryseq", seq);
            this.updateMftStockEntry(stock, stockChangeEntry);
            this.updateChangeLog(stockEntry.getPkValue(), stockChangeEntry.getPkValue());
        }
        // Appends to the stock number's list, creating it on first use, so addStockMap ends up
        // holding every new row per stock list.
        List<DynamicObject> addstockEntryList = addStockMap.get(stockNo);
        if (addstockEntryList == null) {
            addstockEntryList = new ArrayList<>(16);
        }
        addstockEntryList.add(stockEntry);
        addStockMap.put(stockNo, addstockEntryList);
    }

    /**
     * Points the change log of the given change entry at the new stock row; a change entry without
     * a log is ignored.
     */
    private void updateChangeLog(Object stockEntryId, Object xstockEntryId) {
        DynamicObject stockLog = stockChangeLogMap.get(xstockEntryId.toString());
        if (stockLog != null) {
            stockLog.set("entryidf", stockEntryId);
        }
    }

    //根据工单信息更新清单分录
    private void updateMftStockEntry(DynamicObject stock, DynamicObject stockEntry) {
        // Order tech is looked up by the stock list's orderentryid key, which the stock list must
        // carry; if no order tech is cached, the row is left unchanged.
        DynamicObject manftech = manftechMap.get(stock.getDynamicObject("orderentryid").getPkValue().toString());
        if (manftech != null) {
            MPDMMftGenStocksUtils.updateMftStockEntry(stockEntry, manftech);
        }
    }

    /**
     * Returns true as soon as any link row's source table equals sTableId; a null or empty
     * collection, or rows without a table ID, count as no link. equals compares the boxed values,
     * not references.
     */
    private boolean checkHasStockBotpLink(DynamicObjectCollection linkRows, Long sTableId) {
        if (linkRows == null || linkRows.isEmpty()) {
            return false;
        }
        for (DynamicObject linkRow : linkRows) {
            //上游表ID
            Long existSTableId = linkRow.getLong("stockentry_lk_stableid");
            if (existSTableId != null && existSTableId.equals(sTableId)) {
                return true;
            }
        }
        return false;
    }

}
