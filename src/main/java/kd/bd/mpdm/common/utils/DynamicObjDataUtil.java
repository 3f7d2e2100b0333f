/*
 * Reads field values from dynamic objects without failing on a null object or on a key that the
 * entity type lacks, returning null, zero or false instead.
 */
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 安全读取动态对象的字段值：对象为空或没有该属性时，返回各类型的空值。
 */
public class DynamicObjDataUtil {

    /**
     * Looks the key up among the entity type's own properties. On a miss, each getter returns its
     * type's empty value.
     */
    private static boolean hasProperty(DynamicObject obj, String key) {
        return obj != null && obj.getDataEntityType().getProperties().containsKey(key);
    }

    public static Object getDynamicObjectData(DynamicObject obj, String key) {
        return hasProperty(obj, key) ? obj.get(key) : null;
    }

    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        return hasProperty(obj, key) ? obj.getString(key) : null;
    }

    public static BigDecimal getDynamicObjectBigDecimalData(DynamicObject obj, String key) {
        // A missing property gives ZERO rather than null, unlike the object, text and date
        // getters.
        return hasProperty(obj, key) ? obj.getBigDecimal(key) : BigDecimal.ZERO;
    }

    public static boolean getDynamicObjectBooleanData(DynamicObject obj, String key) {
        // Short-circuits, so a missing property yields false without reading the object.
        return hasProperty(obj, key) && obj.getBoolean(key);
    }

    public static Date getDynamicObjectDateData(DynamicObject obj, String key) {
        return hasProperty(obj, key) ? obj.getDate(key) : null;
    }

    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        return hasProperty(obj, key) ? obj.getDynamicObject(key) : null;
    }
}
