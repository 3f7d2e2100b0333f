/* Stand-in of the Kingdee Cosmic platform (kd.bos): the Runner's "push" action:
 * {"push": ruleId, "ids": [source bill ids], "entryIds": [source entry row ids](optional), "save": true|false}. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public final class PushAction {
    private PushAction() {
    }

    public static void run(JSONObject action, JSONObject out) {
        String ruleId = action.getString("push");
        List<String> rule = Registry.convertRule(ruleId);
        PushArgs args = new PushArgs();
        args.setRuleId(ruleId);
        if (rule != null) {
            args.setSourceEntityNumber(rule.get(1));
            args.setTargetEntityNumber(rule.get(2));
        }
        args.setAutoSave(action.getBooleanValue("save"));
        JSONArray entryIds = action.getJSONArray("entryIds");
        List<ListSelectedRow> rows = new ArrayList<>();
        for (Object id : action.getJSONArray("ids")) {
            if (entryIds == null || entryIds.isEmpty()) {
                rows.add(new ListSelectedRow(DynamicObject.toLong(id)));
                continue;
            }
            for (Object entryId : entryIds) {
                ListSelectedRow row = new ListSelectedRow(DynamicObject.toLong(id));
                row.setEntryPrimaryKeyValue(DynamicObject.toLong(entryId));
                rows.add(row);
            }
        }
        args.setSelectedRows(rows);
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        out.put("success", result.isSuccess());
        JSONArray ids = new JSONArray();
        ids.addAll(result.getTargetBillIds());
        out.put("successIds", ids);
        JSONArray messages = new JSONArray();
        if (result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        for (SourceBillReport report : result.getBillReports()) {
            if (!report.isSuccess() && report.getFailMessage() != null && !messages.contains(report.getFailMessage())) {
                messages.add(report.getFailMessage());
            }
        }
        out.put("messages", messages);
        JSONArray targets = new JSONArray();
        for (DynamicObject target : result.getTargets()) {
            targets.add(Runner.toJson(target));
        }
        out.put("targets", targets);
    }
}
