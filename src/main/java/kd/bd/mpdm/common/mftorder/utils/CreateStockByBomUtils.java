package kd.bd.mpdm.common.mftorder.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CreateStockByBomUtils {

    /**
     * 设置新增清单分录的P层清单分录ID:未指定上层分录的行即为其P层行
     */
    public static void setPStockEntryId(DynamicObject stock, List<DynamicObject> stockEntryList) {
        for (DynamicObject stockEntry : stockEntryList) {
            if (stockEntry.getLong("pstockentryid") == 0L) {
                stockEntry.set("pstockentryid", stockEntry.getPkValue());
            }
        }
    }
}
