/*
 * Drives row status operations on manufacturing and maintenance order rows through the Runner,
 * then checks the stored rows and the step messages. Each test starts from the order-transmit.json
 * job input, which input patches in two ways: it merges a JSON fragment into the first transaction
 * type, and it replaces the action list with the given steps. Results are read back by reloading
 * the order through row, and per-step texts through message. Step indexes in the assertions
 * therefore follow the order in which the actions were passed.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Order row status operations (AtomMftOrderOp + AtomStatusOp) on pom_mftorder and pom_mroorder. */
public class AtomMftOrderOpTest {
    /**
     * Primary key of the one order in the job input; every step and every reload uses it.
     */
    private static final long ORDER = 1000000000001L;
    /**
     * Operate option naming the row a step works on: a bill number and a row id joined by a comma.
     * twoRows joins two such pairs with @@@.
     */
    private static final String ROW = "MO-001,2000000000001";

    /**
     * Reloads the whole order on each call, so the row shows what the last Runner.run stored.
     * Index 0 and 1 are the first and second rows of treeentryentity; an index past the end
     * throws.
     */
    private static DynamicObject row(String entity, int index) {
        return BusinessDataServiceHelper.loadSingle(ORDER, entity).getDynamicObjectCollection("treeentryentity")
            .get(index);
    }

    /** The transmit input with the transaction type changed and the given actions. */
    private static JSONObject input(String transType, Object... actions) {
        // putAll lays the parsed keys over the first transaction type, so "{}" leaves it as read
        // and any key given overrides the file's value.
        JSONObject input = JobInputs.read("order-transmit.json");
        input.getJSONObject("data").getJSONArray("mpdm_transactproduct").getJSONObject(0)
            .putAll(JSON.parseObject(transType));
        // A String action is shorthand for a step on pom_mftorder for ORDER and ROW. Any other
        // object, such as a JobInputs.op result for pom_mroorder, is added as it is.
        JSONArray steps = new JSONArray();
        for (Object action : actions) {
            steps.add(action instanceof String ? JobInputs.op((String) action, "pom_mftorder", ORDER, ROW) : action);
        }
        // Replaces the action the file holds, so only the given steps run, in the order given.
        input.put("action", steps);
        return input;
    }

    /**
     * Returns the first message of one step. A step without a messages array makes this throw, so
     * call it only on steps expected to report.
     */
    private static String message(JSONObject out, int step) {
        return out.getJSONArray("steps").getJSONObject(step).getJSONArray("messages").getString(0);
    }

    /**
     * Runs the file unchanged, where transmit is expected to begin work as well. Both rows must
     * end with planstatus C and taskstatus B, with transmit, start and begin-book times all set.
     */
    @Test
    public void transmitWithTransmitBeginworkStartsTheRowAndItsChildRow() {
        JSONObject out = Runner.run(JobInputs.read("order-transmit.json"));
        assertTrue(out.getBooleanValue("success"));
        for (int i = 0; i < 2; i++) {
            DynamicObject row = row("pom_mftorder", i);
            assertEquals("C", row.getString("planstatus"));
            assertEquals("B", row.getString("taskstatus"));
            assertNotNull(row.getDate("transmittime"));
            assertNotNull(row.getDate("startworktime"));
            assertNotNull(row.getDate("beginbookdate"));
        }
    }

    /**
     * With transmitbeginwork off, transmit and beginwork are separate steps, and isforceclose
     * makes shut close the row directly. All six steps must succeed in order, each relying on the
     * status left by the step before. The second row's bizstatus is expected to follow the first
     * to C.
     */
    @Test
    public void rowStepsSetTheStatusesAndTimes() {
        JSONObject out = Runner.run(input("{'transmitbeginwork':false,'isforceclose':true}", "transmit", "beginwork",
            "hangup", "unhangup", "endwork", "shut"));
        for (int i = 0; i < 6; i++) {
            assertTrue("step " + i, out.getJSONArray("steps").getJSONObject(i).getBooleanValue("success"));
        }
        DynamicObject row = row("pom_mftorder", 0);
        assertEquals("C", row.getString("taskstatus"));
        assertEquals("C", row.getString("bizstatus"));
        assertNotNull(row.getDate("endworktime"));
        assertNotNull(row.getDate("closebookdate"));
        assertEquals("C", row("pom_mftorder", 1).getString("bizstatus"));

        // A later run that transmits and then untransmits must put planstatus back to B and clear
        // the second row's transmittime.
        Runner.run(input("{'transmitbeginwork':false}", "transmit", "untransmit"));
        assertEquals("B", row("pom_mftorder", 0).getString("planstatus"));
        assertNull(row("pom_mftorder", 1).getDate("transmittime"));
    }

    @Test
    public void unauditedOrderAndForbiddenStepsGiveTheirMessages() {
        // billstatus B on the order header makes the first step fail. Per-step messages end with a
        // newline, so the expected text carries one.
        JSONObject unaudited = input("{}", "transmit");
        unaudited.getJSONObject("data").getJSONArray("pom_mftorder").getJSONObject(0).put("billstatus", "B");
        assertEquals("未审核。\n", message(Runner.run(unaudited), 0));

        // Hangup on a row not yet transmitted is refused, and endwork is refused because
        // isprocedure is set. Transmit and beginwork then succeed; only beginwork, at index 3, is
        // asserted. Unshut is refused because the row is not closed, and bizstatus stays A.
        JSONObject out = Runner.run(input("{'transmitbeginwork':false,'isprocedure':true}", "hangup", "endwork",
            "transmit", "beginwork", "unshut"));
        assertEquals("第1行分录挂起失败，原因：不满足计划状态为下达，任务状态为开工/完工，业务状态为正常。\n", message(out, 0));
        assertEquals("第1行分录不能手工完工，原因：启用工序管理，不允许手工完工。\n", message(out, 1));
        assertTrue(out.getJSONArray("steps").getJSONObject(3).getBooleanValue("success"));
        assertEquals("第1行分录不能反关闭，原因：业务状态不为关闭。\n", message(out, 4));
        assertEquals("A", row("pom_mftorder", 0).getString("bizstatus"));
    }

    @Test
    public void transmitRefusedWhileTheRowsComponentListIsUnaudited() {
        JSONObject input = JobInputs.read("order-transmit.json");
        // An unaudited component list (billstatus B) whose orderentryid points at the first row.
        input.getJSONObject("data").put("pom_mftstock", JSON.parseArray("[{'billno':'ZJ-001','billstatus':'B',"
            + "'orderentryid':{'$ref':'pom_mftorder_entry','id':2000000000001}}]"));
        JSONObject out = Runner.run(input);
        // With the file's own single action, the refusal is read from the top-level messages,
        // which carry no trailing newline; planstatus stays B.
        assertEquals("第1行分录下达失败，原因：关联的组件清单ZJ-001未审核。", out.getJSONArray("messages").getString(0));
        assertEquals("B", row("pom_mftorder", 0).getString("planstatus"));

        // With the audit check turned off by parameter and a billtype reference set on the order,
        // the same input is expected to succeed.
        input.put("params", JSON.parseObject("{'pom_mftorder.ischeckstockaudit':false}"));
        input.getJSONObject("data").getJSONArray("pom_mftorder").getJSONObject(0)
            .put("billtype", JSON.parseObject("{'$ref':'bos_billtype','id':1}"));
        assertTrue(Runner.run(input).getBooleanValue("success"));
    }

    @Test
    public void untransmitRefusedWithDownstreamPickingOrder() {
        JSONObject input = input("{'transmitbeginwork':false}", "transmit", "untransmit");
        // A picking order whose entry's manuentryid is the first row, and whose bill type number
        // is im_mdc_mftproorder_BT_S, counts as downstream. Untransmit at step 1 is therefore
        // refused, and planstatus stays C from the transmit at step 0.
        input.getJSONObject("data").put("im_mdc_mftproorder", JSON.parseArray("[{'id':5000000000001,'billno':'LL-001',"
            + "'billtype':{'$ref':'bos_billtype','id':61},'billentry':[{'manuentryid':2000000000001}]}]"));
        input.getJSONObject("data").put("bos_billtype", JSON.parseArray("[{'id':61,'number':'im_mdc_mftproorder_BT_S'}]"));
        assertEquals("第1行分录反下达失败，原因：已存在下游单据生产领料单。\n", message(Runner.run(input), 1));
        assertEquals("C", row("pom_mftorder", 0).getString("planstatus"));
    }

    @Test
    public void unshutRefusedWhenTheCloseDateIsInAClosedPeriod() {
        JSONObject input = input("{'isforceclose':true}", "unshut");
        JSONObject data = input.getJSONObject("data");
        // The row is set up as already closed (planstatus C, bizstatus C), with a close book date
        // on or before the org's close date in cal_closeaccount. With pom.mftorderuncloseopt on,
        // unshut is refused.
        data.getJSONArray("pom_mftorder").getJSONObject(0).getJSONArray("treeentryentity").getJSONObject(0)
            .fluentPut("planstatus", "C").fluentPut("bizstatus", "C").put("closebookdate", "2026-01-15");
        data.put("cal_closeaccount", JSON.parseArray("[{'org':{'$ref':'bos_org','id':100},'closedate':'2026-01-31'}]"));
        input.put("params", JSON.parseObject("{'pom.mftorderuncloseopt':true}"));
        assertEquals("第1行分录关闭日期所在期间已关账，不允许反关闭。", message(Runner.run(input), 0));

        // reopened: the component list's used and work-in-process quantities are worked out again
        data.getJSONArray("cal_closeaccount").getJSONObject(0).put("closedate", "2026-01-10");
        // The component list entry demands 20 and has issued 15, and the row has quainwaqty 4.
        // After unshut the expected values are useqty 8 and wipqty 7, which together give the
        // issued 15.
        data.getJSONArray("pom_mftorder").getJSONObject(0).getJSONArray("treeentryentity").getJSONObject(0)
            .put("quainwaqty", 4);
        data.put("pom_mftstock", JSON.parseArray("[{'id':8000000000001,'orderentryid':{'$ref':'pom_mftorder_entry',"
            + "'id':2000000000001},'stockentry':[{'demandqty':20,'actissueqty':15,'useqty':0,'wipqty':0}]}]"));
        assertTrue(Runner.run(input).getJSONArray("steps").getJSONObject(0).getBooleanValue("success"));
        assertEquals("A", row("pom_mftorder", 0).getString("bizstatus"));
        DynamicObject stock = BusinessDataServiceHelper.loadSingle(8000000000001L, "pom_mftstock")
            .getDynamicObjectCollection("stockentry").get(0);
        // compareTo rather than equals, so 8 and 8.00 count as equal.
        assertEquals(0, stock.getBigDecimal("useqty").compareTo(new java.math.BigDecimal(8)));
        assertEquals(0, stock.getBigDecimal("wipqty").compareTo(new java.math.BigDecimal(7)));
    }

    @Test
    public void maintenanceOrderStepsCheckTheDailyPlanAndMoveItsProcessPlan() {
        // Both steps target pom_mroorder, so the order record is moved from pom_mftorder to
        // pom_mroorder, with its first row set to planstatus C and taskstatus B.
        JSONObject input = input("{'isprocedure':true}", JobInputs.op("endwork", "pom_mroorder", ORDER, ROW),
            JobInputs.op("keep", "pom_mroorder", ORDER, ROW));
        JSONObject data = input.getJSONObject("data");
        JSONObject order = data.getJSONArray("pom_mftorder").getJSONObject(0);
        order.getJSONArray("treeentryentity").getJSONObject(0).fluentPut("planstatus", "C").put("taskstatus", "B");
        data.remove("pom_mftorder");
        data.put("pom_mroorder", new JSONArray().fluentAdd(order));
        // The row's process plan: operation 10 at oprstatus E, and operation 20 at oprstatus B
        // marked invalid.
        data.put("sfc_mromanuftech", JSON.parseArray("[{'id':7000000000009,'billno':'GX-9',"
            + "'mftentryseq':{'$ref':'pom_mroorder_entry','id':2000000000001},"
            + "'oprentryentity':[{'oprno':'10','oprstatus':'E'},{'oprno':'20','oprstatus':'B','oprinvalid':true}]}]"));
        // These rows put MO-001's row into daily plan DP-001, with a report record whose last
        // column is NULL. With them present, endwork is refused with the message naming DP-001.
        input.put("sql", new JSONArray().fluentAdd("INSERT INTO t_sfc_dailyplan_new VALUES (1, 'DP-001')")
            .fluentAdd("INSERT INTO t_sfc_dpentry_opr VALUES (1, 11, 2000000000001, 'MO-001')")
            .fluentAdd("INSERT INTO t_sfc_dpsubentry_rpt VALUES (11, 111, TIMESTAMP '2026-01-05 08:00:00', NULL)"));
        JSONObject out = Runner.run(input);
        assertEquals("检修工单MO-001在日计划DP-001，存在未收工记录，不允许将任务状态变成“废弃”、“保留”、“取消”、“完工”、“暂停”\n",
            message(out, 0));

        // Without the SQL rows and with endwork removed, keep becomes step 0 and succeeds, taking
        // taskstatus to F. The valid operation moves to F with oprmodifytime set, while the
        // invalid one stays B.
        input.remove("sql");
        input.getJSONArray("action").remove(0);
        assertTrue(Runner.run(input).getJSONArray("steps").getJSONObject(0).getBooleanValue("success"));
        assertEquals("F", BusinessDataServiceHelper.loadSingle(ORDER, "pom_mroorder")
            .getDynamicObjectCollection("treeentryentity").get(0).getString("taskstatus"));
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(7000000000009L, "sfc_mromanuftech");
        assertEquals("F", plan.getDynamicObjectCollection("oprentryentity").get(0).getString("oprstatus"));
        assertEquals("B", plan.getDynamicObjectCollection("oprentryentity").get(1).getString("oprstatus"));
        assertFalse(plan.getDynamicObjectCollection("oprentryentity").get(0).getDate("oprmodifytime") == null);
    }

    /** Input for a step on the given rows, the second made a main product like the first, with the given plans. */
    private static JSONObject twoRows(String entity, String operation, String rows, String planEntity, String plans) {
        // Every row is made a main product (producttype C, pid 0) at planstatus C, and the order
        // is moved under entity. The placeholder ENTRY in plans becomes entity + "_entry", so each
        // plan's mftentryseq references a row of that entity. rows is the operate option, so a
        // step may name only some of the rows.
        JSONObject input = input("{'transmitbeginwork':false,'isreleasetechnis':true}",
            JobInputs.op(operation, entity, ORDER, rows));
        JSONObject data = input.getJSONObject("data");
        JSONObject order = data.getJSONArray("pom_mftorder").getJSONObject(0);
        for (Object row : order.getJSONArray("treeentryentity")) {
            ((JSONObject) row).fluentPut("producttype", "C").fluentPut("pid", 0).put("planstatus", "C");
        }
        data.put(entity, data.remove("pom_mftorder"));
        data.put(planEntity, JSON.parseArray(plans.replace("ENTRY", entity + "_entry")));
        return input;
    }

    @Test
    public void untransmitHeedsEachPlanAndKeepLeavesTheUnselectedRowsPlan() {
        // Untransmit on both rows: GX-1's operation at oprstatus E is expected to block the step
        // with the downstream-documents message. The second row keeps planstatus C and GX-2's
        // operation stays D, so neither plan is touched.
        JSONObject out = Runner.run(twoRows("pom_mftorder", "untransmit", ROW + "@@@MO-001,2000000000002",
            "sfc_manftech", "[{'billno':'GX-1',"
            + "'mftentryseq':{'$ref':'ENTRY','id':2000000000001},'oprentryentity':[{'oprno':'10','oprstatus':'E'}]},"
            + "{'billno':'GX-2','mftentryseq':{'$ref':'ENTRY','id':2000000000002},'oprentryentity':[{'oprstatus':'D'}]}]"));
        assertEquals("工单反下达失败，工序计划存在下游单据。\n", message(out, 0));
        assertEquals("C", row("pom_mftorder", 1).getString("planstatus"));
        assertEquals("D", Store.all("sfc_manftech").get(1).getDynamicObjectCollection("oprentryentity").get(0)
            .getString("oprstatus"));

        // Keep on the second maintenance order row only sets that row's taskstatus to F. The plan
        // tied to the first row stays at B.
        Runner.run(twoRows("pom_mroorder", "keep", "MO-001,2000000000002", "sfc_mromanuftech", "[{'id':7000000000009,"
            + "'mftentryseq':{'$ref':'ENTRY','id':2000000000001},'oprentryentity':[{'oprstatus':'B'}]}]"));
        assertEquals("F", row("pom_mroorder", 1).getString("taskstatus"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(7000000000009L, "sfc_mromanuftech")
            .getDynamicObjectCollection("oprentryentity").get(0).getString("oprstatus"));
    }
}
