/*
 * Runs prefixes of plan-create.json's action list on pom_mftorder and checks the sfc_manftech plan
 * that order operations create, release and remove, read back from Store. steps(n) keeps only the
 * first n actions, so each test chooses how far the order's lifecycle goes. plan() returns the
 * first stored plan or null. oprStatuses concatenates the status of each operation row in row
 * order, so "BB" means two rows, both in B.
 */
package kd.bd.mpdm.opplugin.manuftech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.opplugin.manutemplet.JobInputs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;
import kd.bos.host.Store;

/** Process plan creation with the order (CreateManftechBill on pom_mftorder). */
public class CreateManftechBillTest {

    /** The plan-create input with its first n steps. */
    private static JSONObject steps(int n) {
        JSONObject input = JobInputs.read("plan-create.json");
        JSONArray all = input.getJSONArray("action");
        // The sublist is copied into a new array, and an n larger than the action count throws.
        input.put("action", new JSONArray(all.subList(0, n)));
        return input;
    }

    private static DynamicObject plan() {
        return Store.all("sfc_manftech").isEmpty() ? null : Store.all("sfc_manftech").get(0);
    }

    private static String oprStatuses() {
        StringBuilder statuses = new StringBuilder();
        // This needs a stored plan; with none, plan() returns null and the loop fails.
        for (DynamicObject opr : plan().getDynamicObjectCollection("oprentryentity")) {
            statuses.append(opr.getString("oprstatus"));
        }
        return statuses.toString();
    }

    @Test
    public void orderSaveStoresItsPlanFromTheRouteAndDeleteRemovesIt() {
        Runner.run(steps(1));
        DynamicObject plan = plan();
        assertEquals("MO-001-1", plan.getString("billno"));
        assertEquals("A", plan.getString("billstatus"));
        assertEquals(2000000000001L, plan.getDynamicObject("mftentryseq").getPkValue());
        assertEquals("0", plan.getString("processseq"));
        assertEquals("9100000000001", plan.getDynamicObjectCollection("proentryentity").get(0).getString("sourceseqid"));
        DynamicObjectCollection oprs = plan.getDynamicObjectCollection("oprentryentity");
        assertEquals(2, oprs.size());
        assertEquals("20", oprs.get(1).getString("oprno"));
        // 10 ordered x operation qty 2 / head qty 1
        assertEquals(0, oprs.get(0).getBigDecimal("oprqty").compareTo(new java.math.BigDecimal(20)));
        assertEquals(1, oprs.get(0).getDynamicObjectCollection("actsubentryentity").size());
        assertEquals("BB", oprStatuses());

        // delete the saved order (its plan still unaudited)
        JSONObject input = steps(1);
        // The delete is appended after the save, so its result is step 1.
        input.getJSONArray("action").add(JobInputs.op("delete", "pom_mftorder", 1000000000001L, null));
        JSONObject out = Runner.run(input);
        assertTrue(out.getJSONArray("steps").getJSONObject(1).getBooleanValue("success"));
        assertNull(plan());
    }

    @Test
    public void auditAndTransmitReleaseThePlanAndUntransmitTakesItBack() {
        // All four actions are expected to succeed.
        JSONObject out = Runner.run(steps(4));
        for (int i = 0; i < 4; i++) {
            assertTrue("step " + i, out.getJSONArray("steps").getJSONObject(i).getBooleanValue("success"));
        }
        // The run that stops after three actions is checked for an audited plan, with operations
        // numbered, totals set and both in D. The four-action run that follows leaves both
        // operations in C.
        Runner.run(steps(3));
        // the order's audit submits and audits the plan through the plan's own operations (its type asks)
        assertEquals("C", plan().getString("billstatus"));
        DynamicObjectCollection oprs = plan().getDynamicObjectCollection("oprentryentity");
        assertEquals(20, oprs.get(1).getInt("oprnonum"));
        assertEquals(0, oprs.get(0).getBigDecimal("oprtotalinqty").compareTo(new java.math.BigDecimal(20)));
        assertEquals("DD", oprStatuses());
        Runner.run(steps(4));
        assertEquals("CC", oprStatuses());
    }

    @Test
    public void untransmitRefusedWhenAnOperationIsReleasedAndThePlanIsNotReleasedWithTheOrder() {
        JSONObject input = JobInputs.read("plan-create.json");
        JSONArray action = input.getJSONArray("action");
        // The first action's order record is reused as stored data: it is audited and its row's
        // plan status is set to C.
        JSONObject order = action.getJSONObject(0).getJSONArray("records").getJSONObject(0);
        order.put("billstatus", "C");
        order.getJSONArray("treeentryentity").getJSONObject(0).put("planstatus", "C");
        JSONObject data = input.getJSONObject("data");
        // Turning off isreleasetechnis means the plan is not released together with the order.
        data.getJSONArray("mpdm_transactproduct").getJSONObject(0).put("isreleasetechnis", false);
        data.put("pom_mftorder", new JSONArray().fluentAdd(order));
        // the order row as its plan refers to it (row number entryseq)
        data.put("pom_mftorder_entry", JSON.parseArray("[{'id':2000000000001,'entryseq':1}]"));
        // The stored plan points to the order entry through mftentryseq. Its operation 10 in D is
        // what triggers the refusal.
        data.put("sfc_manftech", JSON.parseArray("[{'billno':'GX-1','billstatus':'C',"
            + "'mftentryseq':{'$ref':'pom_mftorder_entry','id':2000000000001},"
            + "'oprentryentity':[{'oprno':'10','oprstatus':'D'},{'oprno':'20','oprstatus':'C'}]}]"));
        // Only the fourth action runs, and it is passed as a single object rather than an array.
        input.put("action", action.get(3));
        JSONObject out = Runner.run(input);
        assertEquals("第1行分录反下达失败，原因：工序计划的工序状态不能存在下达、开工、完工、关闭状态。",
            out.getJSONArray("messages").getString(0));
        // The refused action leaves both operation statuses unchanged.
        assertEquals("DC", oprStatuses());
    }

    @Test
    public void orderWithoutProcedureManagementGetsNoPlan() {
        JSONObject input = steps(2);
        // Without procedure management on the transact product, neither save nor the next action
        // creates a plan.
        input.getJSONObject("data").getJSONArray("mpdm_transactproduct").getJSONObject(0).put("isprocedure", false);
        Runner.run(input);
        assertNull(plan());
    }

    @Test
    public void deleteOfAnOrderWhosePlanHasADownstreamPlanReportsTheAfterTransactionException() {
        JSONObject out = Runner.run(JobInputs.read("plan-delete-downstream.json"));
        assertFalse(out.getBooleanValue("success"));
        assertEquals("[\"存在下游工序计划,不允许删除。\"]", out.getJSONArray("messages").toJSONString());
        // thrown after the transaction: the order's delete stays, the plan is kept
        assertNull(Store.get("pom_mftorder", 4700000000002L));
        assertNotNull(Store.get("sfc_manftech", 4700000000102L));
    }
}
