/*
 * Turns a base-data field value, which may be a data package, a number or id text, into a Long id,
 * with 0 meaning empty.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据包取值工具
 */
public class MpdmDyObjUtils {

    /**
     * 基础资料字段值（数据包或id）的id，空时为0
     */
    public static Long getDyObjId(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject)value).getPkValue();
            // The key is converted through its text form, so a String key "123" becomes 123.
            return pk == null ? 0L : Long.valueOf(pk.toString());
        }
        if (value instanceof Number) {
            return ((Number)value).longValue();
        }
        if (value instanceof String && !((String)value).trim().isEmpty()) {
            // Text is trimmed first, so " 45 " becomes 45. Non-numeric text throws
            // NumberFormatException.
            return Long.valueOf(((String)value).trim());
        }
        // Null and any other type give 0.
        return 0L;
    }

    public static boolean isNotEmptyId(Long id) {
        return id != null && id != 0L;
    }
}
