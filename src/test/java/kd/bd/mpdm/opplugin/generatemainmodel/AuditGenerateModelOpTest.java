/*
 * Audits engine-type and maintenance model bills and checks the tree nodes the audit writes into
 * mpdm_engineequipmodel and mpdm_maintenequipmodel. Each node is read as its name mapped to its
 * pnodeid, which the assertions show as the parent's level field followed by the parent's name
 * (for example modeloneA for a node under A). Inputs come from routing/model.json or the
 * MAINTENANCE string. An action array yields one result per action under steps, while one action
 * with several ids yields a single result for the whole batch.
 */
package kd.bd.mpdm.opplugin.generatemainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.opplugin.Inputs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AuditGenerateModelOpTest {

    /** name -> "pnodeid" of each stored model node. */
    private static Map<String, String> nodes(String entity) {
        Map<String, String> nodes = new HashMap<>();
        // Loads every node of the entity with no filter, fetching only name and pnodeid. A later
        // node with the same name overwrites an earlier one, so the map holds one entry per name.
        for (DynamicObject node : BusinessDataServiceHelper.load(entity, "name,pnodeid", null)) {
            nodes.put(node.getString("name"), node.getString("pnodeid"));
        }
        return nodes;
    }

    @Test
    public void engineTypeAuditStoresNewLevelsAndRefusesASecondParent() {
        // Step 0 is the result for the first bill and step 1 the result for the second.
        JSONArray steps = Runner.run(Inputs.load("routing/model.json")).getJSONArray("steps");
        assertTrue(steps.getJSONObject(0).getBooleanValue("success"));
        Map<String, String> nodes = nodes("mpdm_engineequipmodel");
        assertEquals(3, nodes.size());
        // A top-level node has an empty pnodeid. Here X sits under A and T1 sits under X, which
        // gives three nodes.
        assertEquals("", nodes.get("A"));
        assertEquals("modeloneA", nodes.get("X"));
        assertEquals("modeltwoX", nodes.get("T1"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(501L, "mpdm_enginetypemodel");
        // The audited bill links back to its nodes: modeltwof7 holds node id 20, and modeltrdf7
        // resolves to the node numbered T1.
        assertEquals(20L, bill.getLong("modeltwof7"));
        assertEquals("T1", BusinessDataServiceHelper.loadSingle(bill.getLong("modeltrdf7"), "mpdm_engineequipmodel").getString("number"));
        // The second bill places X under a different parent, so its audit is refused and bill 502
        // stays at status B.
        assertEquals("[\"单据：E-2，X   处有多个上级，请修改数据。\"]", steps.getJSONObject(1).getJSONArray("messages").toJSONString());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(502L, "mpdm_enginetypemodel").getString("billstatus"));
    }

    @Test
    public void aRefusedBatchAuditKeepsNoModelOfItsEarlierBills() {
        JSONObject input = Inputs.load("routing/model.json");
        // One audit over both ids lets the refusal of 502 fail the whole batch. Afterwards the
        // node map is back to the single X entry, so nothing written for 501 is kept.
        input.put("action", JSON.parseObject("{'operation':'audit','entity':'mpdm_enginetypemodel','ids':[501,502]}"));
        assertEquals("[\"单据：E-2，X   处有多个上级，请修改数据。\"]", Runner.run(input).getJSONArray("messages").toJSONString());
        assertEquals("{X=modeloneA}", nodes("mpdm_engineequipmodel").toString());
        input = JSON.parseObject(MAINTENANCE);
        input.put("action", JSON.parseObject("{'operation':'audit','entity':'mpdm_mrtypemodel','ids':[601,602]}"));
        // Bill 602 puts the existing Y, which already sits under M9, under M1, so the batch is
        // refused and only the stored Y node remains.
        assertEquals("[\"M-2，Y   处有多个上级，请修改数据。\"]", Runner.run(input).getJSONArray("messages").toJSONString());
        assertEquals("{Y=modelmpdoneM9}", nodes("mpdm_maintenequipmodel").toString());
    }

    /**
     * Holds org 100, three level configuration rows and an existing node Y (id 20) under
     * modelmpdone M9. Bills 601 and 602 share A and M1 and differ only in modeltwo, X against Y.
     */
    private static final String MAINTENANCE = "{'user':1001,'data':{'bos_org':[{'id':100}],"
        + "'mpdm_mrtypeconfigtable':[{'id':1,'number':'modelone'},{'id':2,'number':'modelmpdone'},{'id':3,'number':'modeltwo'}],"
        + "'mpdm_maintenequipmodel':[{'id':20,'number':'Y','name':'Y','group':{'$ref':'mpdm_mrtypeconfigtable','id':3},"
        + "'pnodeid':'modelmpdoneM9'}],"
        + "'mpdm_mrtypemodel':[{'id':601,'number':'M-1','org':{'$ref':'bos_org','id':100},'modelone':'A','modelmpdone':'M1','modeltwo':'X'},"
        + "{'id':602,'number':'M-2','org':{'$ref':'bos_org','id':100},'modelone':'A','modelmpdone':'M1','modeltwo':'Y'}]}}";

    @Test
    public void maintenanceModelAuditStoresNewLevelsAndRefusesASecondParent() {
        JSONObject input = JSON.parseObject(MAINTENANCE);
        // These are two separate actions, so bill 601 is kept in step 0 even though step 1 refuses
        // 602.
        input.put("action", JSON.parseArray("[{'operation':'audit','entity':'mpdm_mrtypemodel','ids':[601]},"
            + "{'operation':'audit','entity':'mpdm_mrtypemodel','ids':[602]}]"));
        JSONArray steps = Runner.run(input).getJSONArray("steps");
        assertTrue(steps.getJSONObject(0).getBooleanValue("success"));
        Map<String, String> nodes = nodes("mpdm_maintenequipmodel");
        // The four nodes are A, M1 under A, X under M1, and the existing Y.
        assertEquals(4, nodes.size());
        assertEquals("modeloneA", nodes.get("M1"));
        assertEquals("modelmpdoneM1", nodes.get("X"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(601L, "mpdm_mrtypemodel");
        // The modelmpdonef7 field of bill 601 points at the M1 node.
        assertEquals("M1", BusinessDataServiceHelper.loadSingle(bill.getLong("modelmpdonef7"), "mpdm_maintenequipmodel").getString("name"));
        assertEquals("[\"M-2，Y   处有多个上级，请修改数据。\"]", steps.getJSONObject(1).getJSONArray("messages").toJSONString());
    }
}
