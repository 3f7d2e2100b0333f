/*
 * Runs route sync on sfc_manftech from plan-sync.json. It checks which plans are refused and how
 * the plan that succeeds has its sequences and operation rows rewritten from its route, read back
 * through BusinessDataServiceHelper. The first test runs the file as is. The second test marks one
 * operation as started and one order row as coming from a split before running it again.
 */
package kd.bd.mpdm.opplugin.manuftech;

import static org.junit.Assert.assertEquals;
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

/** Process plan route sync (ManuftechSyncProcessrouteOp + ManuftechSyncValidator) on sfc_manftech. */
public class ManuftechSyncProcessrouteOpTest {

    @Test
    public void planInStatusAFollowsItsRouteOthersAreRefused() {
        JSONObject out = Runner.run(JobInputs.read("plan-sync.json"));
        // Only plan 7000000000001 succeeds. The two refusals are for a plan not in draft status
        // and a plan on which an operation split was run.
        assertEquals(JSON.parseArray("[7000000000001]"), out.getJSONArray("successIds"));
        JSONArray messages = out.getJSONArray("messages");
        assertEquals(2, messages.size());
        assertEquals("单据状态不为暂存。", messages.getString(0));
        assertEquals("执行过工序拆分的工序计划不允许同步工艺路线。", messages.getString(1));

        DynamicObject plan = BusinessDataServiceHelper.loadSingle(7000000000001L, "sfc_manftech");
        DynamicObjectCollection seqs = plan.getDynamicObjectCollection("proentryentity");
        assertEquals(2, seqs.size());
        assertEquals("主序列(新)", seqs.get(0).getString("processseqname"));
        assertEquals("1", seqs.get(1).getString("processseq"));
        DynamicObjectCollection oprs = plan.getDynamicObjectCollection("oprentryentity");
        assertEquals(2, oprs.size());
        // Operation 10 keeps its entry id and takes the new description, while operation 30 is
        // added in status B with quantity 20.
        assertEquals(7200000000001L, oprs.get(0).getLong("id"));
        assertEquals("工序10改", oprs.get(0).getString("oprdescription"));
        assertEquals("30", oprs.get(1).getString("oprno"));
        assertEquals("B", oprs.get(1).getString("oprstatus"));
        assertEquals(0, oprs.get(1).getBigDecimal("oprqty").compareTo(new java.math.BigDecimal(20)));
        assertEquals(100L, plan.getDynamicObject("accountorg").getPkValue());
        // The refused plan keeps its old description.
        assertEquals("工序10", BusinessDataServiceHelper.loadSingle(7000000000002L, "sfc_manftech")
            .getDynamicObjectCollection("oprentryentity").get(0).getString("oprdescription"));
    }

    @Test
    public void startedOperationsAreKeptAndRowsOfSplitOrdersAreRefused() {
        JSONObject input = JobInputs.read("plan-sync.json");
        JSONObject data = input.getJSONObject("data");
        // Operation 20 of the first plan is put into E. Split sequence 2 on the second order row,
        // plus status A on the second plan, makes the split refusal appear.
        data.getJSONArray("sfc_manftech").getJSONObject(0).getJSONArray("oprentryentity").getJSONObject(1)
            .put("oprstatus", "E");
        data.getJSONArray("pom_mftorder").getJSONObject(0).getJSONArray("treeentryentity").getJSONObject(1)
            .fluentPut("srcsplitbillseq", 2).put("billstatus", "A");
        data.getJSONArray("sfc_manftech").getJSONObject(1).put("billstatus", "A");
        JSONObject out = Runner.run(input);
        assertTrue(out.getJSONArray("messages").contains("拆分产生的工序计划不允许同步工艺路线。"));
        DynamicObjectCollection oprs = BusinessDataServiceHelper.loadSingle(7000000000001L, "sfc_manftech")
            .getDynamicObjectCollection("oprentryentity");
        // Operation 20 in E stays at position 1, so the plan ends up with three rows.
        assertEquals(3, oprs.size());
        assertEquals("20", oprs.get(1).getString("oprno"));
        assertEquals("E", oprs.get(1).getString("oprstatus"));
    }
}
