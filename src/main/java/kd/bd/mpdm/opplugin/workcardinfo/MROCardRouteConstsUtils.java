/*
 * Static helpers for copying header data from a maintenance route record to a work card record.
 * They build the field lists used for that copy and for reading work cards, join such a list into
 * a comma-separated select string, and index loaded records by primary key. The copied fields are
 * chosen from the record's runtime entity type, so the list follows whatever properties that type
 * declares.
 */
package kd.bd.mpdm.opplugin.workcardinfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/**
 * 检修工艺信息（mpdm_mrocardroute）生成工卡信息（mpdm_workcardroute）时用到的字段。
 */
public class MROCardRouteConstsUtils {

    /** 同步到工卡信息的多选基础资料字段 */
    private static final Set<String> MUL_BASE_FIELDS = new HashSet<>(Arrays.asList("typeidentity", "traderelation",
            "mulconditionexe", "mulworkarea", "mulzone"));

    /** 工卡信息自己维护、不从检修工艺信息同步的字段 */
    private static final Set<String> OWN_FIELDS = new HashSet<>(Arrays.asList("id", "number", "masterid", "version",
            "cardid", "numberkeys"));

    private MROCardRouteConstsUtils() {
    }

    /**
     * 分录行有该版本ID字段时返回字段名，否则返回空串。
     */
    public static String getVersionIDFields(DynamicObject row, String versionIdField) {
        // Only the row's entity type is checked, not its values, so a declared field that holds no
        // value still returns its name, and callers test the result for emptiness.
        return row.getDataEntityType().getProperties().containsKey(versionIdField) ? versionIdField : "";
    }

    /**
     * 检修工艺信息单据头同步到工卡信息的字段：单据头字段与多选基础资料字段，另加页面工时（sumhours）。
     */
    public static Set<String> getMroCardRouteUpdateHeadFields(DynamicObject mroCardRoute) {
        // A LinkedHashSet keeps the properties in declaration order, so the joined select string
        // comes out in a stable order.
        Set<String> fields = new LinkedHashSet<>(32);
        for (IDataEntityProperty property : mroCardRoute.getDataEntityType().getProperties()) {
            String name = property.getName();
            // Identity and version fields in OWN_FIELDS are always dropped, and entry properties
            // are dropped unless they are named in MUL_BASE_FIELDS; every other property is kept.
            if (OWN_FIELDS.contains(name) || (property instanceof EntryProp && !MUL_BASE_FIELDS.contains(name))) {
                continue;
            }
            fields.add(name);
        }
        // sumhours is added even when the type does not declare it, and the set keeps a single
        // copy if it is already there.
        fields.add("sumhours");
        return fields;
    }

    /**
     * 读取工卡信息时的字段。
     */
    public static Set<String> getWorkCardRouteFields() {
        return new LinkedHashSet<>(Arrays.asList("id", "number", "name", "status", "enable", "canceler", "canceltime",
                "cardid", "version", "masterid"));
    }

    public static String setToString(Set<String> fields) {
        // An empty set gives "", and the set's own iteration order decides the field order.
        return String.join(",", fields);
    }

    /**
     * 按主键建立映射。
     */
    public static Map<Object, DynamicObject> arrayToMap(DynamicObject[] objects) {
        // If two objects share a primary key, the later one replaces the earlier, and a null array
        // throws NullPointerException on length.
        Map<Object, DynamicObject> map = new HashMap<>(objects.length);
        for (DynamicObject obj : objects) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
