/*
 * Recalculates quantities on each stockentry row of the operated bills from linked documents, then
 * triggers a recalculation for the related order entries. Inside the transaction it collects every
 * stockentry row by primary key and queries im_mdc_omproorder rows whose billentry.mainbillentryid
 * points at those rows. Their base quantities are summed into actissueqty, outqty, rejectedqty and
 * feedingqty, cansendqty and unissueqty are derived from those sums, and the bills are saved.
 * After the transaction it passes the order entry ids to StockCulUtils for the pm_om_purorderbill
 * entity.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OmOldStockUpdateQtyOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(OmOldStockUpdateQtyOp.class);
    /**
     * Entry key read in beginOperationTransaction to collect the rows to recalculate.
     */
    private static final String KEY_BILLENTRY = "stockentry";
    private static final String KEY_ORDERID = "orderid";

    public OmOldStockUpdateQtyOp() {
    }

    /**
     * Loads the header and stockentry fields that calQty and the two derivation methods read or
     * write.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        filds.add("stockentry");
        filds.add("billstatus");
        filds.add("orderid");
        filds.add("orderentryid");
        filds.add("transactiontypeid");
        filds.add("stockentry.rejectedqty");
        filds.add("stockentry.actissueqty");
        filds.add("stockentry.cansendqty");
        filds.add("stockentry.unissueqty");
        filds.add("stockentry.outqty");
        filds.add("stockentry.extraratioqty");
        filds.add("stockentry.demandqty");
        filds.add("stockentry.feedingqty");
        filds.add("stockentry.scrapqty");
        filds.add("iscannegative");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataArray = e.getDataEntities();

        // stockEntryList feeds the in filter of the queries; stockEntryMap lets calQty write each
        // summed quantity back to its row by primary key.
        List<Long> stockEntryList = new ArrayList<>(16);
        Map<Long, DynamicObject> stockEntryMap = new HashMap<>(16);
        for (int i = 0; i < dataArray.length; i++) {
            DynamicObject obj = dataArray[i];
            DynamicObjectCollection stockEntrys = obj.getDynamicObjectCollection(KEY_BILLENTRY);
            for (DynamicObject stockEntry : stockEntrys) {
                stockEntryList.add((Long) stockEntry.getPkValue());
                stockEntryMap.put((Long) stockEntry.getPkValue(), stockEntry);
            }
        }

        String entityName = "im_mdc_omproorder";
        String fieldName = "billtype.billformid";
        String selectFieldName = "billentry.baseqty,billentry.mainbillentryid";

        // One filter shared by all four queries restricts them to rows linked to the collected
        // stockentry rows.
        QFilter filter = new QFilter("billentry.mainbillentryid", "in", stockEntryList);

        logger.info("----------------------------计算关联数量开始：");
        // startdate is not reset, so each logged time is cumulative since the first query.
        Long startdate = System.currentTimeMillis();

        // 实发数量
        DynamicObjectCollection actissuebills = QueryServiceHelper.query(entityName,
                selectFieldName, new QFilter[]{filter, new QFilter(fieldName, "=", entityName), new QFilter(
                        "billstatus", "=", "C")});
        // Issued quantity counts only rows whose bill type form is im_mdc_omproorder and whose
        // status is C.
        calQty(actissuebills, stockEntryMap, "actissueqty");
        logger.info(
                "----------------------------计算实发数量结束,耗时：" + (System.currentTimeMillis() - startdate) + "ms" + "----------------------------");
        // 下推领料数量
        DynamicObjectCollection outbills = QueryServiceHelper.query(entityName, selectFieldName,
                new QFilter[]{filter, new QFilter(fieldName, "=", entityName)});
        // The pushed quantity uses the same bill type as the issued quantity but has no status
        // filter, so rows in any status count.
        calQty(outbills, stockEntryMap, "outqty");
        logger.info(
                "----------------------------计算下推领料数量结束,耗时：" + (System.currentTimeMillis() - startdate) + "ms" + "-----------------------------");

        DynamicObjectCollection rejectedbills = QueryServiceHelper.query(entityName, selectFieldName,
                new QFilter[]{filter, new QFilter(fieldName, "=", "im_mdc_omreturnorder"), new QFilter(
                        "billstatus", "=", "C")});
        // Returned quantity comes from status C rows whose bill type form is im_mdc_omreturnorder;
        // calQty stores a negative sum as positive.
        calQty(rejectedbills, stockEntryMap, "rejectedqty");
        logger.info(
                "----------------------------计算退料数量结束,耗时：" + (System.currentTimeMillis() - startdate) + "ms" + "------------------------------");

        DynamicObjectCollection feedingbills = QueryServiceHelper.query(entityName, selectFieldName,
                new QFilter[]{filter, new QFilter(fieldName, "=", "im_mdc_omfeedorder"), new QFilter(
                        "billstatus", "=", "C")});
        // Supplement quantity comes from status C rows whose bill type form is im_mdc_omfeedorder.
        calQty(feedingbills, stockEntryMap, "feedingqty");
        logger.info(
                "----------------------------计算补料数量结束,耗时：" + (System.currentTimeMillis() - startdate) + "ms" + "-------------------------------");

        // 计算下推未发数量
        for (Map.Entry<Long, DynamicObject> result : stockEntryMap.entrySet()) {
            DynamicObject stockEntry = result.getValue();
            // Both derivations must run after all four calQty calls, since they read the
            // quantities just written.
            stockEntry.set("cansendqty", aculCanSendQty(stockEntry));
            stockEntry.set("unissueqty", aculUnSendQty(stockEntry));
        }
        Long costTime = System.currentTimeMillis() - startdate;
        logger.info(
                "----------------------------计算下推未发数量结束,耗时：" + costTime + "ms" + "------------------------------");
        // Saving inside the transaction persists the recalculated rows together with the rest of
        // the operation.
        SaveServiceHelper.save(dataArray);
        logger.info("----------------------------保存组件清单数量结束,耗时：" + (System.currentTimeMillis() - startdate) + "ms"
                + "---------------------------------");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        Long startdate = System.currentTimeMillis();
        List<Long> orderEntryIdList = new ArrayList<>(16);
        DynamicObject[] stocks = e.getDataEntities();
        for (DynamicObject stock : stocks) {
            DynamicObject orderentry = stock.getDynamicObject("orderentryid");
            // Bills without an order entry are skipped, so the list passed on may be empty.
            if (orderentry != null) {
                orderEntryIdList.add((Long) orderentry.getPkValue());
            }
        }
        StockCulUtils.batchCulUseQtyByOrderEntryId(orderEntryIdList, "pm_om_purorderbill");
        Long costTime = System.currentTimeMillis() - startdate;
        logger.info(
                "----------------------------计算下推已消耗数量结束,耗时：" + costTime + "ms" + "---------------------------------");
    }

    /**
     * Sets qtyName on every collected row, not only on rows with linked documents, so a row with
     * no matches is reset to zero.
     */
    private void calQty(DynamicObjectCollection bills, Map<Long, DynamicObject> stockEntryMap, String qtyName) {
        // 按组件清单分录汇总数量
        Map<Long, BigDecimal> qtyByEntryId = new HashMap<>();
        for (DynamicObject bill : bills) {
            Long mainbillentryid = bill.getLong("billentry.mainbillentryid");
            BigDecimal baseqty = bill.getBigDecimal("billentry.baseqty");
            BigDecimal sumQty = qtyByEntryId.get(mainbillentryid);
            // The first row for an entry seeds the sum and later rows add to it, e.g. rows of 3
            // and 4 for entry 1001 give 7.
            if (sumQty == null) {
                sumQty = baseqty;
            } else {
                sumQty = sumQty.add(baseqty);
            }
            qtyByEntryId.put(mainbillentryid, sumQty);
        }
        // 单据的赋值
        for (Map.Entry<Long, DynamicObject> result : stockEntryMap.entrySet()) {
            Long key = result.getKey();
            DynamicObject stockEntry = result.getValue();
            BigDecimal qty = qtyByEntryId.get(key);
            if (qty == null) {
                qty = BigDecimal.ZERO;
            }
            // A negative sum is stored as its absolute value, e.g. -2 becomes 2.
            if (qty.compareTo(BigDecimal.ZERO) < 0) {
                qty = BigDecimal.ZERO.subtract(qty);
            }
            stockEntry.set(qtyName, qty);
            // For a row flagged iscannegative, the issued quantity is replaced by demandqty
            // instead of the summed value.
            if (stockEntry.getBoolean("iscannegative") && "actissueqty".equals(qtyName)) {
                stockEntry.set(qtyName, stockEntry.get("demandqty"));
            }
        }
    }

    /**
     * Can-send quantity is extraratioqty plus rejectedqty minus actissueqty, feedingqty and
     * scrapqty, with null fields read as zero; e.g. 10 + 2 - 7 - 1 - 0 = 4. A null row yields
     * zero.
     */
    public static Object aculCanSendQty(DynamicObject stockEntry) {
        if (stockEntry != null) {
            BigDecimal demand = stockEntry.getBigDecimal("extraratioqty"); // 需求包括超发数量
            BigDecimal actissue = stockEntry.getBigDecimal("actissueqty");
            BigDecimal rejecte = stockEntry.getBigDecimal("rejectedqty");
            BigDecimal feeding = stockEntry.getBigDecimal("feedingqty");
            BigDecimal scrap = stockEntry.getBigDecimal("scrapqty");
            BigDecimal cansend = BigDecimal.ZERO;
            cansend = cansend.add(demand == null ? BigDecimal.ZERO : demand);
            cansend = cansend.add(rejecte == null ? BigDecimal.ZERO : rejecte);
            cansend = cansend.subtract(actissue == null ? BigDecimal.ZERO : actissue);
            cansend = cansend.subtract(feeding == null ? BigDecimal.ZERO : feeding);
            cansend = cansend.subtract(scrap == null ? BigDecimal.ZERO : scrap);
            // Clamped at zero, so issuing 15 with the other values unchanged gives 0 rather than
            // -4.
            if (cansend.compareTo(BigDecimal.ZERO) < 0) {
                cansend = BigDecimal.ZERO;
            }
            return cansend;
        }
        return BigDecimal.ZERO;
    }

    /**
     * Uses the same formula as aculCanSendQty, but starts from demandqty, which excludes the extra
     * ratio, and does not clamp, e.g. demand 8 with 10 issued and nothing else gives -2.
     */
    public static Object aculUnSendQty(DynamicObject stockEntry) {
        if (stockEntry != null) {
            BigDecimal demand = stockEntry.getBigDecimal("demandqty"); // 需求不包括超发数量
            BigDecimal actissue = stockEntry.getBigDecimal("actissueqty");
            BigDecimal rejecte = stockEntry.getBigDecimal("rejectedqty");
            BigDecimal feeding = stockEntry.getBigDecimal("feedingqty");
            BigDecimal scrap = stockEntry.getBigDecimal("scrapqty");
            BigDecimal cansend = BigDecimal.ZERO;
            cansend = cansend.add(demand == null ? BigDecimal.ZERO : demand);
            cansend = cansend.add(rejecte == null ? BigDecimal.ZERO : rejecte);
            cansend = cansend.subtract(actissue == null ? BigDecimal.ZERO : actissue);
            cansend = cansend.subtract(feeding == null ? BigDecimal.ZERO : feeding);
            cansend = cansend.subtract(scrap == null ? BigDecimal.ZERO : scrap);
            return cansend;
        }
        return BigDecimal.ZERO;
    }

}
