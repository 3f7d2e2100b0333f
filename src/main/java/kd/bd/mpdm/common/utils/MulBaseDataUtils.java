/*
 * Collects the ids picked in a multi-select base-data field.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 多选基础资料工具
 */
public class MulBaseDataUtils {

    /**
     * 多选基础资料集合中选中的基础资料id（每行的 fbasedataid）
     */
    public static List<Long> getPkValuesByMulData(DynamicObjectCollection mulData) {
        List<Long> ids = new ArrayList<>(16);
        // A null collection gives an empty list, never null.
        if (mulData == null) {
            return ids;
        }
        for (DynamicObject row : mulData) {
            DynamicObject baseData = row.getDynamicObject("fbasedataid");
            // Rows with no linked base data are skipped. Duplicates and row order are kept.
            if (baseData != null) {
                ids.add((Long)baseData.getPkValue());
            }
        }
        return ids;
    }
}
