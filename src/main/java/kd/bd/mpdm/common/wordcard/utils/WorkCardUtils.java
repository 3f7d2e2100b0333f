/*
 * Builds a text key that identifies a work card for uniqueness checks by joining chosen field
 * values with #.
 */
package kd.bd.mpdm.common.wordcard.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 作业卡片工具。
 */
public class WorkCardUtils {

    /**
     * Used when processtype is C. Order matters because the key is positional.
     */
    private static final String[] GENERAL_KEYS = {"cardtype", "materialtype", "customer", "cardnum", "cardnumid",
        "cardversion", "material", "zone", "cardhourtype"};

    private static final String[] KEYS = {"customer", "cardnum", "cardnumid", "cardtype", "cardversion",
        "materialtype", "material"};

    private WorkCardUtils() {
    }

    /**
     * 卡片唯一性关联键：加工类型为通用（C）时由卡片类型、物料类型、客户、卡号、卡号ID、卡片版本、物料、区域、工时类型组成，
     * 其它加工类型由客户、卡号、卡号ID、卡片类型、卡片版本、物料类型、物料组成；基础资料取其ID。
     */
    public static String getUniqueKey(DynamicObject card, String processtype) {
        StringBuilder key = new StringBuilder();
        // Example with KEYS: customer id 5, cardnum " A1 " and the other five fields empty give
        // "5#A1#####".
        for (String field : "C".equals(processtype) ? GENERAL_KEYS : KEYS) {
            Object value = card.get(field);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof ILocaleString) {
                value = ((ILocaleString) value).getLocaleValue();
            }
            if (key.length() > 0) {
                key.append('#');
            }
            key.append(value == null ? "" : value.toString().trim());
        }
        return key.toString();
    }
}
