/*
 * Tests that a maintenance card (mpdm_mrocardroute) keeps one work-card route per page in step
 * through save, submit, audit, unaudit, disable, enable and unsubmit. Each test loads
 * routing/card.json, edits its actions or params, runs it through Runner, and compares routes()
 * with an expected string. Routes are numbered from the card number plus a page suffix, and their
 * version is the page's versionid.
 */
package kd.bd.mpdm.opplugin.workcardinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.opplugin.Inputs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MROCardRouteUpdateOpTest {

    private static JSONObject card(JSONObject input) {
        // The first record of the first action. Tests edit it in place before running.
        return input.getJSONArray("action").getJSONObject(0).getJSONArray("records").getJSONObject(0);
    }

    /** number -> "status enable sumhours version" of each stored card route. */
    private static Map<String, String> routes() {
        // A TreeMap orders routes by number, so toString is stable to compare. stripTrailingZeros
        // keeps scale out of the text, so 2.50 prints as 2.5.
        Map<String, String> routes = new TreeMap<>();
        for (DynamicObject r : BusinessDataServiceHelper.load("mpdm_workcardroute", "id", null)) {
            // Every stored route must belong to card 700.
            assertEquals(700L, r.getLong("cardid"));
            routes.put(r.getString("number"), r.getString("status") + " " + r.getString("enable") + " "
                + r.getBigDecimal("sumhours").stripTrailingZeros().toPlainString() + " " + r.getLong("version"));
        }
        return routes;
    }

    private static JSONObject then(JSONObject input, String... operations) {
        for (String op : operations) {
            // One action per operation is appended after those already in the input, each on card
            // 700 by id.
            input.getJSONArray("action").add(JSON.parseObject("{'entity':'mpdm_mrocardroute','ids':[700],'operation':'" + op + "'}"));
        }
        return Runner.run(input);
    }

    @Test
    public void saveStoresOneCardRoutePerPageAndAuditCarriesToThem() {
        JSONObject input = Inputs.load("routing/card.json");
        // Only the first action of card.json is left to run. After it, both routes stand in status
        // A.
        input.getJSONArray("action").remove(1);
        then(input);
        assertEquals("{WC-700_1=A 1 2.5 7001, WC-700_2=A 1 1 7002}", routes().toString());
        DynamicObject card = BusinessDataServiceHelper.loadSingle(700L, "mpdm_mrocardroute");
        Map<Long, Long> routeByPage = new TreeMap<>();
        for (DynamicObject row : card.getDynamicObjectCollection("processentry")) {
            // Maps each page's versionid to the route id written back on its process row.
            routeByPage.put(row.getLong("versionid"), row.getLong("workcardrouteid"));
        }
        assertEquals(BusinessDataServiceHelper.load("mpdm_workcardroute", "id", null)[0].getPkValue(), routeByPage.get(7001L));
        DynamicObject route = BusinessDataServiceHelper.load("mpdm_workcardroute", "id", null)[0];
        // The card's multi-zone value 96 is copied onto the route, and so is the card's name.
        assertEquals(96L, route.getDynamicObjectCollection("mulzone").get(0).getLong("fbasedataid_id"));
        assertEquals("WC-700", route.getString("name"));

        input = Inputs.load("routing/card.json");
        input.getJSONArray("action").remove(1);
        then(input, "submit");
        assertEquals("{WC-700_1=B 1 2.5 7001, WC-700_2=B 1 1 7002}", routes().toString());
        then(Inputs.load("routing/card.json"));
        assertEquals("{WC-700_1=C 1 2.5 7001, WC-700_2=C 1 1 7002}", routes().toString());
        then(Inputs.load("routing/card.json"), "unaudit", "disable");
        // Disable sets the enable flag to 0 on both routes. In the next run, enable sets it back
        // to 1.
        assertEquals("{WC-700_1=A 0 2.5 7001, WC-700_2=A 0 1 7002}", routes().toString());
        then(Inputs.load("routing/card.json"), "unaudit", "disable", "enable", "audit", "unsubmit");
        assertEquals("{WC-700_1=A 1 2.5 7001, WC-700_2=A 1 1 7002}", routes().toString());
    }

    @Test
    public void removingAPageDeletesItsCardRoute() {
        JSONObject input = Inputs.load("routing/card.json");
        // A copy of the card with its second page and process row removed and a new name. It is
        // saved as the second action.
        JSONObject second = JSON.parseObject(card(input).toJSONString());
        second.getJSONArray("pageentity").remove(1);
        second.getJSONArray("processentry").remove(1);
        second.put("name", JSON.parseObject("{'zh_CN':'定检卡'}"));
        input.getJSONArray("action").set(1, JSON.parseObject("{'operation':'save','entity':'mpdm_mrocardroute'}")
            .fluentPut("records", new JSONArray().fluentAdd(second)));
        JSONObject out = Runner.run(input);
        assertTrue(out.getJSONArray("steps").getJSONObject(1).getBooleanValue("success"));
        // The removed page's route is deleted, and the remaining route takes the new name.
        assertEquals("{WC-700_1=A 1 2.5 7001}", routes().toString());
        assertEquals("定检卡", BusinessDataServiceHelper.load("mpdm_workcardroute", "id", null)[0].getString("name"));
    }

    @Test
    public void noCardRoutesWithoutTheBillParameter() {
        JSONObject input = Inputs.load("routing/card.json");
        // With the bill parameter off, save creates no routes.
        input.put("params", JSON.parseObject("{'mpdm_mrocardroute.generatecard':false}"));
        Runner.run(input);
        assertTrue(routes().isEmpty());
    }

    @Test
    public void zoneRepeatedInTheMultiZoneIsRefused() {
        JSONObject input = Inputs.load("routing/card.json");
        // Zone 95 is added to the multi-zone list. The message reports it as repeating the card's
        // first zone.
        card(input).getJSONArray("mulzone").add(JSON.parseObject("{'fbasedataid':{'$ref':'mpdm_functionlocation','id':95}}"));
        JSONObject out = Runner.run(input);
        assertEquals("[\"生产区域一区与多选生产区域重复，请修改。\"]",
            out.getJSONArray("steps").getJSONObject(0).getJSONArray("messages").toJSONString());
        assertTrue(routes().isEmpty());
    }
}
