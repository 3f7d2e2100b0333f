/*
 * Reads the audited, enabled change configurations for a change-bill entity and change type, and
 * returns the union of their configured entry field numbers.
 */
package kd.bd.mpdm.common.stockchange.utils;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 变更配置：按变更单与变更方式(a 新增 / b 修改)取可变更的分录字段
 */
public class ChangeConfigUtils {

    /** 变更配置单据 */
    public static final String CHANGE_CONFIG = "mpdm_changeconfig";

    /**
     * 已审核且启用的变更配置中,变更单 entityName 在变更方式 changeType 下可变更的分录字段
     */
    public static String[] getEntryFields(String entityName, String changeType) {
        QFilter filter = new QFilter("bizobject", "=", entityName);
        filter.and(new QFilter("changetype", "=", changeType));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        Map<Object, DynamicObject> configs = BusinessDataServiceHelper.loadFromCache(CHANGE_CONFIG,
                "changetype,entryentity.fieldnumber", new QFilter[]{filter});
        // The LinkedHashSet drops fields named by more than one configuration and keeps first-seen
        // order. If no configuration matches, an empty array is returned.
        Set<String> fields = new LinkedHashSet<>(16);
        for (DynamicObject config : configs.values()) {
            for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
                fields.add(row.getString("fieldnumber"));
            }
        }
        return fields.toArray(new String[0]);
    }
}
