/*
 * Null-aware equality checks for base data, text and booleans, used when comparing field values.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 通用比较工具
 */
public class CommonUtils {

    /**
     * 两个基础资料是否相同(同为空,或主键相同)
     */
    public static boolean isEqualsDynamicObject(DynamicObject obj1, DynamicObject obj2) {
        if (obj1 == null || obj2 == null) {
            // True only when both are null. A null never equals a non-null object.
            return obj1 == null && obj2 == null;
        }
        // Compares primary keys as strings, so a Long key and an equal String key match.
        return String.valueOf(obj1.getPkValue()).equals(String.valueOf(obj2.getPkValue()));
    }

    /**
     * 两个文本是否相同(空与null视为相同)
     */
    public static boolean isEqualsString(String str1, String str2) {
        if (StringUtils.isEmpty(str1) || StringUtils.isEmpty(str2)) {
            // Empty and null count as the same value: comparing "" with null gives true.
            return StringUtils.isEmpty(str1) && StringUtils.isEmpty(str2);
        }
        return str1.equals(str2);
    }

    public static boolean isEqualsBoolean(boolean b1, boolean b2) {
        return b1 == b2;
    }
}
