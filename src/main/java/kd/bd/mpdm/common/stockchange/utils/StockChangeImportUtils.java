/*
 * Fills links and quantities on component-list change rows. One method copies the referenced
 * list's order, product and transaction-type links onto a row, and for type-B rows finds the list
 * entry by sequence. The other recomputes the standard and demand quantities from the row's
 * numerator, denominator, scrap rate and fixed scrap.
 */
package kd.bd.mpdm.common.stockchange.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 组件清单变更单引入：由清单编号带出组件清单的关联信息
 */
public class StockChangeImportUtils {

    /**
     * 按变更行的组件清单填写清单、工单及修改行对应的清单分录
     */
    public static void changeManuBillAfterSubmit(DynamicObject stockChangeEntry, DynamicObject stockChangeBill, DynamicObject stock) {
        if (stock == null) {
            return;
        }
        stockChangeEntry.set("stockid", stock.getPkValue());
        stockChangeEntry.set("entryorderentryid", stock.get("orderentryid"));
        stockChangeEntry.set("entryorderno", stock.get("orderno"));
        stockChangeEntry.set("productno", stock.get("productid"));
        stockChangeEntry.set("producttransid", stock.get("transactiontypeid"));
        // The bill header takes the order entry of the first processed row that has a list; later
        // rows do not overwrite it.
        if (stockChangeBill.get("orderentryid") == null) {
            stockChangeBill.set("orderentryid", stock.get("orderentryid"));
        }
        String stockEntrySeq = stockChangeEntry.getString("stockentryseq");
        // Only rows of change type B that carry a sequence number are linked to a list entry.
        if (!"B".equals(stockChangeEntry.getString("entrychangetype")) || StringUtils.isEmpty(stockEntrySeq)) {
            return;
        }
        // The loop has no break, so if several entries share the sequence the last one is linked.
        // With no match, stockentryid is left as it was.
        for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
            if (stockEntrySeq.equals(stockEntry.getString("seq"))) {
                stockChangeEntry.set("stockentryid", stockEntry.getPkValue());
            }
        }
    }

    /**
     * 变更行按用量类型重算标准用量与需求用量：变动(A) = 产品基本数量 × 分子 / 分母，固定(B) = 分子 / 分母；
     * 需求用量 = 标准用量 × (1 + 损耗率%) + 固定损耗；不按清单行已领数量设下限（少于已领数量时由提交校验提示）
     */
    public static void autoFillStockChange(DynamicObject stockChangeEntry, String qtyType, DynamicObject stock) {
        BigDecimal denominator = stockChangeEntry.getBigDecimal("qtydenominator");
        // A zero denominator leaves both quantities untouched.
        if (denominator.signum() == 0) {
            return;
        }
        // Example: numerator 3 and denominator 2 give 1.5. With type A and a product base quantity
        // of 10, the standard quantity is 15. With scrap rate 5 and fixed scrap 1, demand is 15 ×
        // 1.05 + 1 = 16.75.
        BigDecimal standQty = stockChangeEntry.getBigDecimal("qtynumerator").divide(denominator, 10, RoundingMode.HALF_UP);
        if (!"B".equals(qtyType)) {
            BigDecimal productQty = stockChangeEntry.getBigDecimal("productbaseqty");
            // When the row's product quantity is zero and a list is given, the list's base
            // quantity is used instead.
            if (productQty.signum() == 0 && stock != null) {
                productQty = stock.getBigDecimal("baseqty");
            }
            standQty = standQty.multiply(productQty);
        }
        BigDecimal rate = stockChangeEntry.getBigDecimal("scraprate").divide(BigDecimal.valueOf(100L), 10, RoundingMode.HALF_UP);
        BigDecimal demandQty = standQty.multiply(BigDecimal.ONE.add(rate)).add(stockChangeEntry.getBigDecimal("fixscrap"));
        // Values are rounded to scale 10 and trailing zeros are stripped, so 16.7500000000 is
        // stored as 16.75.
        stockChangeEntry.set("standqty", standQty.setScale(10, RoundingMode.HALF_UP).stripTrailingZeros());
        stockChangeEntry.set("demandqty", demandQty.setScale(10, RoundingMode.HALF_UP).stripTrailingZeros());
    }
}
