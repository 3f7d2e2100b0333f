/*
 * Runs process-plan operations on sfc_manftech through Runner, using plan-ops.json read by
 * JobInputs. Tests check each step's success and messages, then the stored plan, its operation
 * rows, the linked order row and the component list. audited rewrites that input so the plan is
 * audited, with operation 10 in a chosen status, and replaces its action list with the given
 * steps. step builds a row operation for chosen operation entry ids. oprs and orderRow reload from
 * storage, so they see what the most recent run saved.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.opplugin.manutemplet.JobInputs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Process plan operations (TechnicsTplOp + TechnicsTplValidators) on sfc_manftech. */
public class TechnicsTplOpTest {
    /**
     * These are the plan id and the entry ids of its first two operation rows, as the assertions
     * use them.
     */
    private static final long PLAN = 7000000000001L;
    private static final long OPR10 = 7200000000001L;
    private static final long OPR20 = 7200000000002L;

    private static DynamicObjectCollection oprs() {
        return BusinessDataServiceHelper.loadSingle(PLAN, "sfc_manftech").getDynamicObjectCollection("oprentryentity");
    }

    private static DynamicObject orderRow() {
        return BusinessDataServiceHelper.loadSingle(1000000000001L, "pom_mftorder")
            .getDynamicObjectCollection("treeentryentity").get(0);
    }

    private static JSONObject step(String operation, Long... oprIds) {
        // The ids are serialised into JSON array text and passed as the row selection of the
        // operation.
        return JobInputs.op(operation, "sfc_manftech", PLAN, JSON.toJSONString(oprIds));
    }

    /** The plan input, audited, with op 10 in the given status, and the given steps. */
    private static JSONObject audited(String opr10Status, JSONObject... steps) {
        JSONObject input = JobInputs.read("plan-ops.json");
        JSONObject plan = input.getJSONObject("data").getJSONArray("sfc_manftech").getJSONObject(0);
        // Status C is set on the plan read from the file, and only the first operation row's
        // status is replaced.
        plan.put("billstatus", "C");
        plan.getJSONArray("oprentryentity").getJSONObject(0).put("oprstatus", opr10Status);
        // The file's own action list is discarded. The steps run in argument order, and
        // message(out, i) indexes them by that order.
        input.put("action", new JSONArray().fluentAddAll(java.util.Arrays.asList(steps)));
        return input;
    }

    private static String message(JSONObject out, int step) {
        // Only the first message of the given step is read.
        return out.getJSONArray("steps").getJSONObject(step).getJSONArray("messages").getString(0);
    }

    @Test
    public void planIsSavedAuditedAndItsOperationsRunThroughToClosed() {
        // The whole file runs unchanged. Steps 3 and 11 are expected to fail and every other step
        // to succeed.
        JSONObject out = Runner.run(JobInputs.read("plan-ops.json"));
        JSONArray steps = out.getJSONArray("steps");
        for (int i = 0; i < steps.size(); i++) {
            assertEquals("step " + i, i != 3 && i != 11, steps.getJSONObject(i).getBooleanValue("success"));
        }
        assertEquals("“工序序列”[0]下工序[10]状态不为[下达],不允许执行至开工。", message(out, 3));
        assertEquals("工单MO-001第1行已下达，工序计划不允许反审核。", message(out, 11));
        DynamicObjectCollection oprs = oprs();
        assertEquals("G", oprs.get(0).getString("oprstatus"));
        assertEquals("F", oprs.get(1).getString("oprstatus"));
        assertEquals(20, oprs.get(1).getInt("oprnonum"));
        assertEquals(0, oprs.get(1).getInt("oprparentnum"));
        // compareTo is used because BigDecimal.equals would also compare scale. A result of 0
        // means every input quantity has been counted in.
        assertEquals(0, oprs.get(0).getBigDecimal("oprtotalinqty").compareTo(oprs.get(0).getBigDecimal("oprqty")));
        assertNotNull(oprs.get(1).getDate("opractfinishtime"));
        assertEquals("C", orderRow().getString("taskstatus"));
        assertNotNull(orderRow().getDate("endworktime"));
        // audit wrote the operations back to the component list
        DynamicObjectCollection stock = BusinessDataServiceHelper.loadSingle(8000000000001L, "pom_mftstock")
            .getDynamicObjectCollection("stockentry");
        assertEquals("10", stock.get(0).getString("oprno"));
        assertEquals(OPR10, stock.get(0).getLong("oprentryid"));
        assertEquals(OPR20, stock.get(1).getLong("oprentryid"));
    }

    @Test
    public void rowStepsFollowTheStatusRulesAndMoveTheOrderRow() {
        // Operation 10 starts in D. Steps 0, 1 and 3 are refused, step 2 cancels operation 20, and
        // step 4 starts operation 10. Starting moves it to E and moves the order row to task
        // status B with a start time.
        JSONObject out = Runner.run(audited("D", step("donothing_closed", OPR10), step("donothing_cancel", OPR10),
            step("donothing_cancel", OPR20), step("donothing_uncancel", OPR10), step("donothing_start", OPR10)));
        assertEquals("“工序序列”[0]下工序[10]状态不为[完工],不允许执行至关闭。", message(out, 0));
        assertEquals("“工序序列”[0]下工序[10]状态不为[创建][计划][确认],不允许作废。", message(out, 1));
        assertEquals("“工序序列”[0]下工序[10]未作废,不允许反作废。", message(out, 3));
        assertTrue(oprs().get(1).getBoolean("oprinvalid"));
        assertEquals("E", oprs().get(0).getString("oprstatus"));
        assertEquals("B", orderRow().getString("taskstatus"));
        assertNotNull(orderRow().getDate("startworktime"));

        // This is a fresh input with operation 10 already in E, so unreleasing it returns it to D.
        out = Runner.run(audited("E", step("donothing_unrelease", OPR10)));
        assertTrue(out.getJSONArray("steps").getJSONObject(0).getBooleanValue("success"));
        assertEquals("D", oprs().get(0).getString("oprstatus"));

        JSONObject hungUp = audited("D", step("donothing_start", OPR10));
        // Business status B on the order row blocks the start. The refusal message ends with a
        // newline, and operation 10 stays in D.
        hungUp.getJSONObject("data").getJSONArray("pom_mftorder").getJSONObject(0).getJSONArray("treeentryentity")
            .getJSONObject(0).put("bizstatus", "B");
        assertEquals("生产工单[MO-001]第1行业务状态不为正常，不允许执行至开工。\n", message(Runner.run(hungUp), 0));
        assertEquals("D", oprs().get(0).getString("oprstatus"));
    }

    @Test
    public void beginWorkOfASubcontractPlanBooksTheOrderRowOnTheOrgsOpenDate() {
        // The whole input is serialised and every occurrence of the two entity names is replaced,
        // which turns the run into the subcontract plan and order.
        JSONObject input = JSON.parseObject(audited("D", step("donothing_start", OPR10)).toJSONString()
            .replace("sfc_manftech", "om_mfttechnics").replace("pom_mftorder", "om_mftorder"));
        input.put("params", JSON.parseObject("{'pom.bookdateequalsbizdate':false}"));
        // Org 100 is closed through 2099-12-04, so both book dates are expected on the next day,
        // 2099-12-05. The om_xmftorder row is linked through its srcbillentryid to order entry
        // 2000000000001.
        input.getJSONObject("data").fluentPut("im_closeaccount", JSON.parseArray("[{'org':{'$ref':'bos_org','id':100},"
            + "'closedate':'2099-12-04'}]")).put("om_xmftorder", JSON.parseArray("[{'id':7,'treeentryentity':"
            + "[{'srcbillentryid':2000000000001}]}]"));
        assertTrue(Runner.run(input).getJSONArray("steps").getJSONObject(0).getBooleanValue("success"));
        assertEquals("2099-12-05 00:00:00", BusinessDataServiceHelper.loadSingle(1000000000001L, "om_mftorder")
            .getDynamicObjectCollection("treeentryentity").get(0).getString("beginbookdate"));
        assertEquals("2099-12-05 00:00:00", BusinessDataServiceHelper.loadSingle(7L, "om_xmftorder")
            .getDynamicObjectCollection("treeentryentity").get(0).getString("beginbookdate"));
    }

    @Test
    public void submitChecksTheHeaderSequenceAndOperationFields() {
        JSONObject input = audited("B", JobInputs.op("submit", "sfc_manftech", PLAN, null));
        JSONObject plan = input.getJSONObject("data").getJSONArray("sfc_manftech").getJSONObject(0);
        // Resetting the plan to A makes submit apply, and the removed header, sequence and
        // operation fields give exactly four messages. The plan stays in A because the submit is
        // refused.
        plan.fluentPut("billstatus", "A").fluentRemove("qty").remove("plantype");
        plan.getJSONArray("proentryentity").getJSONObject(0).remove("processseqname");
        plan.getJSONArray("oprentryentity").getJSONObject(0).remove("oprworkcenter");
        JSONArray messages = Runner.run(input).getJSONArray("steps").getJSONObject(0).getJSONArray("messages");
        assertEquals(4, messages.size());
        assertTrue(messages.contains("“数量”不能为0。"));
        assertTrue(messages.contains("“计划类型”不能为空。"));
        assertTrue(messages.contains("工序序列分录序列[0],“序列名称”不能为空。"));
        assertTrue(messages.contains("工序序列[0]下工序[10]“工作中心”不能为空。"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(PLAN, "sfc_manftech").getString("billstatus"));
    }

    @Test
    public void unauditAndDeleteRefuseWithADownstreamPlan() {
        JSONObject input = audited("B", JobInputs.op("unaudit", "sfc_manftech", PLAN, null),
            JobInputs.op("delete", "sfc_manftech", PLAN, null));
        JSONObject data = input.getJSONObject("data");
        // Plan status B on the order row, together with a second plan whose parentplanid names
        // PLAN, gives PLAN a downstream plan, so both unaudit and delete are refused.
        data.getJSONArray("pom_mftorder").getJSONObject(0).getJSONArray("treeentryentity").getJSONObject(0)
            .put("planstatus", "B");
        data.getJSONArray("sfc_manftech").add(JSON.parseObject("{'id':7000000000002,'billno':'GX-002',"
            + "'parentplanid':'7000000000001'}"));
        JSONObject out = Runner.run(input);
        assertEquals("存在下游工序计划,不允许反审核。", message(out, 0));
        assertEquals("存在下游工序计划,不允许删除。", message(out, 1));
        // The plan is still stored after the refused delete.
        assertFalse(BusinessDataServiceHelper.loadSingle(PLAN, "sfc_manftech") == null);
    }

    @Test
    public void planWithoutOrderRowAuditsAndOperationWithoutActivityIsNamedOnSave() {
        JSONObject input = audited("B", JobInputs.op("audit", "sfc_manftech", PLAN, null));
        JSONObject plan = input.getJSONObject("data").getJSONArray("sfc_manftech").getJSONObject(0);
        // Without mftentryseq the plan has no order row, yet the audit still succeeds and sets the
        // total input quantity equal to the operation quantity.
        plan.fluentPut("billstatus", "B").remove("mftentryseq");
        assertTrue(Runner.run(input).getJSONArray("steps").getJSONObject(0).getBooleanValue("success"));
        assertEquals(0, oprs().get(0).getBigDecimal("oprtotalinqty").compareTo(oprs().get(0).getBigDecimal("oprqty")));

        input = audited("B", JobInputs.op("save", "sfc_manftech", PLAN, null));
        plan = input.getJSONObject("data").getJSONArray("sfc_manftech").getJSONObject(0).fluentPut("billstatus", "A");
        // Removing operation 20's activities makes save refuse it. The message shows an empty
        // material and route, because the input provides neither for this case.
        plan.getJSONArray("oprentryentity").getJSONObject(1).remove("actsubentryentity");
        assertEquals("物料【】工艺路线[]生成工序序列[0]下“工序”[20]至少录入一条“工序活动”。", message(Runner.run(input), 0));
    }
}
