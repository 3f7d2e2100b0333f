package kd.bd.mpdm.common.stockchange.utils;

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
        if (stockChangeBill.get("orderentryid") == null) {
            stockChangeBill.set("orderentryid", stock.get("orderentryid"));
        }
        String stockEntrySeq = stockChangeEntry.getString("stockentryseq");
        if (!"B".equals(stockChangeEntry.getString("entrychangetype")) || StringUtils.isEmpty(stockEntrySeq)) {
            return;
        }
        for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
            if (stockEntrySeq.equals(stockEntry.getString("seq"))) {
                stockChangeEntry.set("stockentryid", stockEntry.getPkValue());
            }
        }
    }
}
