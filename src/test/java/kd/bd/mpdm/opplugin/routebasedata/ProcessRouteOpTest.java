/*
 * Tests process route operations by loading routing/route.json, editing the route record or adding
 * data, and running it through Runner. The first test lets every action in the file run and checks
 * the created version, the row order and the audit and cancel stamps. The check tests keep only
 * the save action through save(), then compare the refusal messages and successIds. Each test
 * reloads the file, so edits never leak between cases.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.opplugin.Inputs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProcessRouteOpTest {

    /** route.json with its first action's route records replaced, saving them. */
    private static JSONObject save(JSONObject input, JSONObject... routes) {
        // The action array is replaced by its first object, so only the save runs and the actions
        // after it are dropped. The given routes become that save's records.
        JSONObject save = input.getJSONArray("action").getJSONObject(0);
        save.put("records", routes);
        input.put("action", save);
        return Runner.run(input);
    }

    private static JSONObject route(JSONObject input) {
        // Returns the route record inside the input itself, so edits through it change what is
        // run.
        return input.getJSONArray("action").getJSONObject(0).getJSONArray("records").getJSONObject(0);
    }

    private static JSONArray messages(JSONObject out) {
        return out.getJSONArray("messages");
    }

    @Test
    public void saveMakesTheVersionSortsTheRowsAndAuditDisableStamp() {
        JSONObject out = Runner.run(Inputs.load("routing/route.json"));
        // The reply lists one step per action in steps, and every one must succeed.
        for (Object step : out.getJSONArray("steps")) {
            assertTrue(step.toString(), ((JSONObject) step).getBooleanValue("success"));
        }
        DynamicObject route = BusinessDataServiceHelper.loadSingle(900L, "mpdm_processroute");
        // With no version in the data, the save creates version "0", remarked with the route
        // number R-001.
        assertEquals("0", route.getDynamicObject("version").getString("number"));
        assertEquals("工艺路线:R-001", route.getDynamicObject("version").getString("remark"));
        DynamicObjectCollection rows = route.getDynamicObjectCollection("processentry");
        // Rows come back ordered by operation number, with seq renumbered 1 and 2.
        assertEquals("10", rows.get(0).getString("operationno"));
        assertEquals(1, rows.get(0).getInt("seq"));
        assertEquals("20", rows.get(1).getString("operationno"));
        assertEquals(2, rows.get(1).getInt("seq"));
        // Both the audit and the cancel stamps name user 1001 and carry a time.
        assertEquals(1001L, route.getDynamicObject("auditor").getPkValue());
        assertNotNull(route.getDate("audittime"));
        assertEquals(1001L, route.getDynamicObject("canceler").getPkValue());
        assertNotNull(route.getDate("canceltime"));
    }

    @Test
    public void unauditAndEnableClearTheStampsAndTheOrgsVersionIsReused() {
        JSONObject input = Inputs.load("routing/route.json");
        // Version 55 already exists as "0" for org 100. The save points the route at it instead of
        // creating another, so exactly one version remains.
        input.getJSONObject("data").put("mpdm_processversion",
            JSON.parseArray("[{'id':55,'number':'0','name':'0','createorg':{'$ref':'bos_org','id':100}}]"));
        JSONArray actions = input.getJSONArray("action");
        // Unaudit and enable run after the file's own actions and clear all four stamps.
        actions.add(JSON.parseObject("{'operation':'unaudit','entity':'mpdm_processroute','ids':[900]}"));
        actions.add(JSON.parseObject("{'operation':'enable','entity':'mpdm_processroute','ids':[900]}"));
        Runner.run(input);
        DynamicObject route = BusinessDataServiceHelper.loadSingle(900L, "mpdm_processroute");
        assertEquals(55L, route.getDynamicObject("version").getPkValue());
        assertEquals(1, BusinessDataServiceHelper.load("mpdm_processversion", "id", null).length);
        assertNull(route.get("auditor"));
        assertNull(route.get("audittime"));
        assertNull(route.get("canceler"));
        assertNull(route.get("canceltime"));
    }

    @Test
    public void headChecks() {
        JSONObject input = Inputs.load("routing/route.json");
        route(input).put("number", "");
        // A name of a single space is refused like an empty number, so blank text counts as
        // missing.
        route(input).put("name", " ");
        JSONObject out = save(input, route(input));
        assertFalse(out.getBooleanValue("success"));
        assertEquals(JSON.parseArray("['工艺路线编码不能为空。','工艺路线名称不能为空。']"), messages(out));

        input = Inputs.load("routing/route.json");
        // Route 901 copies route 900 with a new number, so both are main routes for the same
        // material. Within one batch the first saves and the second is refused.
        JSONObject second = JSON.parseObject(route(input).toJSONString());
        second.put("id", 901);
        second.put("number", "R-002");
        out = save(input, route(input), second);
        assertEquals("[900]", out.getJSONArray("successIds").toJSONString());
        assertEquals(JSON.parseArray("['工艺类型[物料]本次已存在相同物料+辅助属性的主工艺路线。']"), messages(out));

        input = Inputs.load("routing/route.json");
        input.getJSONObject("data").put("mpdm_processversion",
            JSON.parseArray("[{'id':55,'number':'0','name':'0','createorg':{'$ref':'bos_org','id':100}}]"));
        // Main route 800 for material 5 already uses version 55, the version the new route will
        // reuse, so the save is refused.
        input.getJSONObject("data").put("mpdm_processroute", JSON.parseArray("[{'id':800,'number':'R-OLD',"
            + "'createorg':{'$ref':'bos_org','id':100},'version':{'$ref':'mpdm_processversion','id':55},"
            + "'processtype':'A','ismainprocess':true,'material':{'$ref':'bd_material','id':5}}]"));
        out = save(input, route(input));
        assertEquals(JSON.parseArray("['当前版本已存在相同物料和辅助属性的主工艺路线。']"), messages(out));

        input = Inputs.load("routing/route.json");
        // Existing route 800 has no version here, yet the same refusal follows.
        input.getJSONObject("data").put("mpdm_processroute", JSON.parseArray("[{'id':800,'number':'R-OLD',"
            + "'createorg':{'$ref':'bos_org','id':100},'processtype':'A','ismainprocess':true,"
            + "'material':{'$ref':'bd_material','id':5}}]"));
        out = save(input, route(input));
        assertEquals(JSON.parseArray("['当前版本已存在相同物料和辅助属性的主工艺路线。']"), messages(out));
    }

    @Test
    public void entryAndRowChecks() {
        JSONObject input = Inputs.load("routing/route.json");
        // With entryentity emptied, the first message reports the empty operation sequence.
        route(input).put("entryentity", new JSONArray());
        assertEquals("工序序列不能为空。", messages(save(input, route(input))).getString(0));

        input = Inputs.load("routing/route.json");
        JSONObject row = route(input).getJSONArray("processentry").getJSONObject(0);
        // One row breaks three rules: a five-digit operation number, a missing work centre, and a
        // base batch of 0. Its three messages come in that order.
        row.put("operationno", "12345");
        row.remove("workcenter");
        row.put("basebatchqty", 0);
        assertEquals(JSON.parseArray("['工序序列[1]下工序[12345]工序号不合法，请输入4位或4位以内的正整数。',"
            + "'工序序列[1]下工序[12345]工作中心不能为空。','工序序列[1]下工序[12345]基本批量不能小于0。']"),
            messages(save(input, route(input))));

        input = Inputs.load("routing/route.json");
        // Work centre 30 lists activity 60 with control '1'.
        input.getJSONObject("data").put("mpdm_workcentre", JSON.parseArray("[{'id':30,'processactivetable':"
            + "[{'processnumber':{'$ref':'mpdm_activity','id':60},'processroutecontrol':'1'}]}]"));
        JSONObject second = JSON.parseObject(route(input).toJSONString());
        second.put("id", 901);
        second.put("number", "R-002");
        // The copy was taken before this edit, so only route 900's first row gets the activity
        // sub-row with base quantity 0. Route 900 is refused and 901 saves.
        route(input).getJSONArray("processentry").getJSONObject(0).put("actentryentity", JSON.parseArray("[{'processstage':'A',"
            + "'standardformula':{'$ref':'mpdm_formula','id':61},'standardformula1':{'$ref':'mpdm_formula','id':61},"
            + "'baseqty':0.0,'activity':{'$ref':'mpdm_activity','id':60}}]"));
        JSONObject out = save(input, route(input), second);
        assertEquals("[901]", out.getJSONArray("successIds").toJSONString());
        assertEquals(JSON.parseArray("['工序序列[1]下工序[20]工序活动子分录第[1]行基本数量需要大于0。']"), messages(out));
    }
}
