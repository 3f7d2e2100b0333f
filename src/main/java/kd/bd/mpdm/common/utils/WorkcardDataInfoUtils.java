/*
 * Adds the fields that work card operations need loaded, and reads the required-field list from a
 * work type control record.
 */
package kd.bd.mpdm.common.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 作业卡片数据：操作需加载的字段，工单类型控制（mpdm_worktypectrl）规定的必录字段。
 */
public class WorkcardDataInfoUtils {

    public static final String WORKTYPECTRL = "mpdm_worktypectrl";

    private WorkcardDataInfoUtils() {
    }

    /**
     * 加入作业卡片校验用到的字段。
     */
    public static void setPreparePropertyFieldKeys(PreparePropertysEventArgs e, String entityNumber) {
        // Keys are appended to the event's list. Keys already present are not filtered out.
        List<String> keys = e.getFieldKeys();
        keys.add("number");
        keys.add("status");
        keys.add("enable");
        keys.add("cardtype");
        keys.add("cardtype.worktypectrl");
        keys.add("cardtype.processtype");
        keys.add("cardtype.photodimension");
        keys.add("pageentity.pageseq");
        keys.add("pageentity.customesumhours");
        keys.add("processentry.versionid");
    }

    /**
     * 工单类型控制中该单据的必录字段：字段标识（分录字段为“分录.字段”）-> 字段名称。
     */
    public static Map<String, String> getMustInputField(Long workTypeCtrlId, String entityNumber) {
        Map<String, String> fields = new LinkedHashMap<>(16);
        // Read through the cache. A missing record gives an empty map.
        DynamicObject ctrl = BusinessDataServiceHelper.loadSingleFromCache(workTypeCtrlId, WORKTYPECTRL);
        if (ctrl == null) {
            return fields;
        }
        for (DynamicObject row : ctrl.getDynamicObjectCollection("entryentity")) {
            String form = row.getString("entitynumber");
            // A row with an empty entity number applies to every bill; otherwise it applies only
            // when it matches entityNumber.
            if (row.getBoolean("ismustinput") && (form.isEmpty() || form.equals(entityNumber))) {
                // LinkedHashMap keeps the control rows' order for messages. A repeated field key
                // keeps its first position but takes the last name.
                fields.put(row.getString("fieldkey"), row.getString("fieldname"));
            }
        }
        return fields;
    }
}
