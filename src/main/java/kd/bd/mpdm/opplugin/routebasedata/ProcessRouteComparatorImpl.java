/*
 * Orders route entry rows with parent as the main key and operationno as the tie-breaker, and
 * keeps no state, so one instance can be shared by any number of sorts.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import java.math.BigDecimal;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工序分录排序：先按工序序列（parent），再按工序号（operationno）；均为数字时按数值比较，否则按文本比较。
 */
public class ProcessRouteComparatorImpl implements Comparator<DynamicObject> {

    @Override
    public int compare(DynamicObject o1, DynamicObject o2) {
        int result = compareNo(o1.getString("parent"), o2.getString("parent"));
        if (result != 0) {
            return result;
        }
        return compareNo(o1.getString("operationno"), o2.getString("operationno"));
    }

    private int compareNo(String a, String b) {
        String left = a == null ? "" : a.trim();
        String right = b == null ? "" : b.trim();
        if (isNumber(left) && isNumber(right)) {
            // BigDecimal.compareTo ignores scale, so "1.0" and "1" tie and the next key decides,
            // while "9" sorts before "10" instead of after it.
            return new BigDecimal(left).compareTo(new BigDecimal(right));
        }
        // Null or blank values become "", which sorts before any other text, and a mixed pair such
        // as "10" and "A1" falls back to char order.
        return left.compareTo(right);
    }

    private boolean isNumber(String s) {
        return !s.isEmpty() && s.matches("\\d+(\\.\\d+)?");
    }
}
