/*
 * Recomputes consumed and in-process quantities on the component list rows of the given order
 * entries. It picks the stock entity from the bill type, derives the matching order entity, and
 * loads the lists by orderentryid. It then sets useqty and wipqty on each row through
 * MPDMMftGenStocksUtils and saves all lists in one call.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.List;

import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组件清单数量计算
 */
public class StockCulUtils {

    /**
     * 按工单行重算其组件清单各行的已消耗数量与在制数量并保存
     *
     * @param orderEntryIds 工单行id
     * @param billType 工单类型：pom_mftorder 为生产组件清单，其他(委外订单)为委外组件清单
     */
    public static void batchCulUseQtyByOrderEntryId(List<Long> orderEntryIds, String billType) {
        // Null or empty input returns before any load.
        if (orderEntryIds == null || orderEntryIds.isEmpty()) {
            return;
        }
        String stockEntity = "pom_mftorder".equals(billType) ? "pom_mftstock" : "om_mftstock";
        String orderEntity = EntityNameUtils.getEntityName(StockChangeUtils.STOCK, 0, stockEntity);
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockEntity, "id,orderentryid,transactiontypeid,stockentry",
            new QFilter[] {new QFilter("orderentryid", "in", orderEntryIds)});
        for (DynamicObject stock : stocks) {
            Object orderEntryId = stock.getDynamicObject("orderentryid").getPkValue();
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                stockEntry.set("useqty", MPDMMftGenStocksUtils.aculUseQty(stockEntry, orderEntryId,
                    stock.getDynamicObject("transactiontypeid"), orderEntity));
                // wipqty is computed from the row after its useqty has already been set.
                stockEntry.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(stockEntry));
            }
        }
        // The save is skipped when no list matched.
        if (stocks.length > 0) {
            SaveServiceHelper.save(stocks);
        }
    }
}
