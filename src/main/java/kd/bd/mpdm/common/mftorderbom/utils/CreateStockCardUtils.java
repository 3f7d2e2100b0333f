/*
 * Builds the work-card component list by passing the stock list and order base data to the shared
 * BOM expansion used for production component lists, so both lists follow the same expansion
 * rules.
 */
package kd.bd.mpdm.common.mftorderbom.utils;

import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工卡组件清单生成
 */
public class CreateStockCardUtils {

    /**
     * 工卡组件清单(组件清单展开=工卡)：按工单行的BOM展开清单分录，与生产组件清单同一规则
     */
    public static void expandGKStocks(List<DynamicObject> stocks, OrderBaseData baseData,
        String stockName) {
        CreateStockByBomUtils.expandBomStocks(stocks, baseData);
    }
}
