/*
 * Checks closing order rows from order-close.json through the Runner. Without a forced close, open
 * downstream documents only add messages and the order still succeeds. The rows are handed to a
 * single auditCalMaterial event instead of being closed at once, so bizstatus stays A. With
 * isforceclose set on the transaction type, the check is skipped and the rows close directly.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

/** Closing order rows (shut) with the close check OrderCloseTplVal. */
public class OrderCloseTplValTest {

    @Test
    public void openDownstreamDocumentsAreReportedWithoutBlockingTheClose() {
        JSONObject out = Runner.run(JobInputs.read("order-close.json"));
        assertEquals(1000000000001L, out.getJSONArray("successIds").getLongValue(0));
        JSONArray messages = out.getJSONArray("messages");
        assertEquals(2, messages.size());
        assertEquals("MO-001：第1行存在未审核的下游单据生产领料单：LL-001。", messages.getString(0));
        assertEquals("MO-001：第1行存在未审核的下游单据工单汇报单：HB-001。", messages.getString(1));
        // the rows without a forced close go to the cost calculation that closes them
        List<String[]> triggered = EventServiceHelper.triggered();
        assertEquals(1, triggered.size());
        String[] event = triggered.get(0);
        assertEquals("auditCalMaterial", event[0]);
        assertTrue(event[1], event[1].contains("2000000000001") && event[1].contains("2000000000002"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(1000000000001L, "pom_mftorder")
            .getDynamicObjectCollection("treeentryentity").get(0).getString("bizstatus"));
    }

    @Test
    public void forcedCloseIsNotCheckedAndClosesTheRows() {
        JSONObject input = JobInputs.read("order-close.json");
        // Set on the first transaction type only; the second row is expected to reach bizstatus C
        // as well.
        input.getJSONObject("data").getJSONArray("mpdm_transactproduct").getJSONObject(0).put("isforceclose", true);
        JSONObject out = Runner.run(input);
        assertTrue(out.getBooleanValue("success"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(1000000000001L, "pom_mftorder")
            .getDynamicObjectCollection("treeentryentity").get(1).getString("bizstatus"));
    }
}
