/*
 * Tests the checks and stamped fields of the maintenance card bill itself, with card-route
 * generation left off. run() replaces card.json's actions with one action carrying the given
 * records. card() therefore reads the first record whether action is still an array or already a
 * single object. Each check is matched by its exact message text, and by which ids appear in
 * successIds.
 */
package kd.bd.mpdm.opplugin.workcardinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.opplugin.Inputs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WorkCardProcessRouteOpTest {

    /** card.json saving (or with another operation) the given card records, without generating card routes (the bill
     * parameter left out). */
    private static JSONObject run(String operation, JSONObject input, Object... cards) {
        input.remove("params");
        JSONObject action = JSON.parseObject("{'entity':'mpdm_mrocardroute'}");
        action.put("operation", operation);
        // The varargs array becomes the records list, so several cards are saved in one batch.
        action.put("records", cards);
        input.put("action", action);
        return Runner.run(input);
    }

    private static JSONObject card(JSONObject input) {
        Object action = input.get("action");
        action = action instanceof JSONArray ? ((JSONArray) action).get(0) : action;
        return ((JSONObject) action).getJSONArray("records").getJSONObject(0);
    }

    private static String messages(JSONObject out) {
        return out.getJSONArray("messages").toJSONString();
    }

    @Test
    public void saveNamesTheCardFromItsNumberAndSetsIntegrityAndKeys() {
        JSONObject input = Inputs.load("routing/card.json");
        // card(input) is read before run replaces the action array with a single object.
        JSONObject out = run("save", input, card(input));
        assertEquals("[700]", out.getJSONArray("successIds").toJSONString());
        DynamicObject card = BusinessDataServiceHelper.loadSingle(700L, "mpdm_mrocardroute");
        assertEquals("WC-700", card.getString("name"));
        assertEquals("C", card.getString("cardintegrity"));
        // numberkeys is the key compared by the duplicate check at the end of cardChecksOnSave.
        assertEquals("C700##91#V1##", card.getString("numberkeys"));

        input = Inputs.load("routing/card.json");
        card(input).put("pageentity", new JSONArray());
        card(input).put("processentry", new JSONArray());
        run("save", input, card(input));
        // With no pages or processes, cardintegrity drops from C to B.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(700L, "mpdm_mrocardroute").getString("cardintegrity"));
    }

    @Test
    public void auditAndEnableStampTheirUserAndTime() {
        JSONObject input = Inputs.load("routing/card.json");
        // The card is stored as existing data so that audit and disable can address it by id.
        input.getJSONObject("data").put("mpdm_mrocardroute", new JSONArray().fluentAdd(card(input)));
        input.getJSONArray("action").set(0, JSON.parseObject("{'operation':'audit','entity':'mpdm_mrocardroute','ids':[700]}"));
        input.getJSONArray("action").set(1, JSON.parseObject("{'operation':'disable','entity':'mpdm_mrocardroute','ids':[700]}"));
        Runner.run(input);
        DynamicObject card = BusinessDataServiceHelper.loadSingle(700L, "mpdm_mrocardroute");
        // User 1001 is the one the run stamps as auditor and canceler.
        assertEquals(1001L, card.getLong("auditor"));
        assertNotNull(card.getDate("audittime"));
        assertEquals(1001L, card.getLong("canceler"));
        // enableuser stays empty after disable. In the next run, enable clears canceler and stamps
        // enableuser and enabledate.
        assertNull(card.get("enableuser"));
        input.getJSONArray("action").set(1, JSON.parseObject("{'operation':'enable','entity':'mpdm_mrocardroute','ids':[700]}"));
        Runner.run(input);
        card = BusinessDataServiceHelper.loadSingle(700L, "mpdm_mrocardroute");
        assertNull(card.get("canceler"));
        assertEquals(1001L, card.getLong("enableuser"));
        assertNotNull(card.getDate("enabledate"));
    }

    @Test
    public void cardChecksOnSave() {
        JSONObject input = Inputs.load("routing/card.json");
        JSONObject twin = JSON.parseObject(card(input).toJSONString());
        twin.put("id", 701);
        // The twin keeps number WC-700 under id 701. Only 700 is saved, and the twin is refused by
        // number.
        JSONObject out = run("save", input, card(input), twin);
        assertEquals("[700]", out.getJSONArray("successIds").toJSONString());
        assertEquals("[\"工卡WC-700：已存在[编码]一致的数据，请修改。\"]", messages(out));

        input = Inputs.load("routing/card.json");
        // Removing the second process row leaves page 2 with no process.
        card(input).getJSONArray("processentry").remove(1);
        assertEquals("[\"页面工时信息.页码[2]，至少需要录入一条工序。\"]", messages(run("save", input, card(input))));
        input = Inputs.load("routing/card.json");
        card(input).remove("atanum");
        assertEquals("[\"请填写“ATA号”。\"]", messages(run("save", input, card(input))));

        input = Inputs.load("routing/card.json");
        // Material 5 requires an auxiliary property that the card does not give.
        input.getJSONObject("data").put("bd_material", JSON.parseArray("[{'id':5,'number':'M005','isuseauxpty':true}]"));
        card(input).put("material", JSON.parseObject("{'$ref':'bd_material','id':5}"));
        assertEquals("[\"物料M005启用了辅助属性，请填写辅助属性。\"]", messages(run("save", input, card(input))));

        input = Inputs.load("routing/card.json");
        // Card 700 is stored with its numberkeys. The twin renamed WC-701 still matches on those
        // key fields, so it is refused with a message that names WC-700.
        input.getJSONObject("data").put("mpdm_mrocardroute", new JSONArray().fluentAdd(card(input).fluentPut("numberkeys", "C700##91#V1##")));
        twin.put("number", "WC-701");
        assertEquals("[\"工卡WC-701：已存在客户、卡号、卡号ID、作业卡类型、卡片版本、物料类型、物料一致的数据WC-700，请修改。\"]",
            messages(run("save", input, twin)));
    }

    @Test
    public void aCardWithoutOrgOrTypeDoesNotStopTheChecksOfTheOthers() {
        JSONObject input = Inputs.load("routing/card.json");
        String card = card(input).toJSONString();
        JSONObject noOrg = JSON.parseObject(card).fluentPut("id", 702).fluentPut("number", "WC-702").fluentPut("cardnum", "C702");
        noOrg.remove("createorg");
        JSONObject noType = JSON.parseObject(card).fluentPut("id", 704).fluentPut("number", "WC-704").fluentPut("cardnum", "C704");
        noType.remove("cardtype");
        JSONObject twin = JSON.parseObject(card).fluentPut("id", 701);
        JSONObject noAta = JSON.parseObject(card).fluentPut("id", 703).fluentPut("number", "WC-703").fluentPut("cardnum", "C703");
        noAta.remove("atanum");
        // Records missing createorg, cardtype or atanum, plus a duplicate, share one batch. Only
        // 700 passes, and the bad records must not stop the other checks.
        JSONObject out = run("save", input, noOrg, noType, card(input), twin, noAta);
        assertEquals("[700]", out.getJSONArray("successIds").toJSONString());
    }

    @Test
    public void submitNeedsPagesAndProcessesUnlessGeneral() {
        JSONObject input = Inputs.load("routing/card.json");
        card(input).put("pageentity", new JSONArray());
        card(input).put("processentry", new JSONArray());
        // An empty page entry is refused on submit unless processtype is C, the value the message
        // calls general.
        assertEquals("[\"加工类型不为通用时，页面工时信息分录必录。\"]", messages(run("submit", input, card(input))));
        card(input).put("processtype", "C");
        assertEquals("[700]", run("submit", input, card(input)).getJSONArray("successIds").toJSONString());
    }
}
