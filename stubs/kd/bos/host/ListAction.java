/* Stand-in of the Kingdee Cosmic platform (kd.bos): the Runner's "list" action. The list plug-ins registered on the
 * entity and operation key get the operation's beforeDoOperation event on a view that records the forms shown;
 * the output's "form" is the form shown (the last one if several). */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.FormConfig;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;

public final class ListAction {
    private ListAction() {
    }

    public static void run(JSONObject action, JSONObject out) {
        String opKey = action.getString("list");
        List<BaseShowParameter> shown = new ArrayList<>();
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new AbstractOperate(opKey) { });
        for (String name : Registry.classes("list", action.getString("entity"), opKey)) {
            AbstractListPlugin plugin = (AbstractListPlugin) Registry.newInstance(name);
            plugin.setView(shown::add);
            plugin.beforeDoOperation(args);
        }
        out.put("success", !args.isCancel());
        out.put("messages", new JSONArray());
        out.put("form", shown.isEmpty() ? null : toJson(shown.get(shown.size() - 1)));
    }

    private static JSONObject toJson(BaseShowParameter p) {
        JSONObject json = new JSONObject(true);
        json.put("formId", p.getFormId());
        json.put("status", p.getStatus() == null ? null : p.getStatus().name());
        json.put("pkId", p.getPkId());
        json.put("showType", p.getOpenStyle().getShowType() == null ? null : p.getOpenStyle().getShowType().name());
        json.put("caption", p.getCaption());
        json.put("showTitle", p.isShowTitle());
        json.put("customParams", new JSONObject(p.getCustomParams()));
        FormConfig config = p.getFormConfig();
        if (config != null) {
            json.put("entityTypeId", config.getEntityTypeId());
            json.put("width", config.getWidth() == null ? null : config.getWidth().getLocaleValue());
            json.put("height", config.getHeight() == null ? null : config.getHeight().getLocaleValue());
        }
        return json;
    }
}
