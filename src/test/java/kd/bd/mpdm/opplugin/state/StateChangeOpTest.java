/*
 * Tests a state change on pom_mroorder driven by the state scheme in routing/state.json. With the
 * scheme as loaded, only the bill in the rule's pre-state moves to state 13 and gets the supply
 * user and time. Without pre-states, the rule changes every bill.
 */
package kd.bd.mpdm.opplugin.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.opplugin.Inputs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class StateChangeOpTest {

    @Test
    public void schemeLetsOnlyBillsInItsPreStateChange() {
        // Bill 1 changes. Bill 2 stays at 12, without a supply time, and yields the one message.
        JSONObject out = Runner.run(Inputs.load("routing/state.json"));
        assertEquals("[1]", out.getJSONArray("successIds").toJSONString());
        assertEquals("[\"只有待供应的工单才能供应配件。\"]", out.getJSONArray("messages").toJSONString());
        DynamicObject changed = BusinessDataServiceHelper.loadSingle(1L, "pom_mroorder");
        assertEquals(13L, changed.getLong("pjstate"));
        assertEquals(1001L, changed.getLong("pjsupuser"));
        assertNotNull(changed.getDate("pjsuptime"));
        DynamicObject refused = BusinessDataServiceHelper.loadSingle(2L, "pom_mroorder");
        assertEquals(12L, refused.getLong("pjstate"));
        assertNull(refused.get("pjsuptime"));
    }

    @Test
    public void ruleWithoutPreStatesChangesEveryBill() {
        JSONObject input = Inputs.load("routing/state.json");
        // Removing prestates from the scheme's first rule removes the pre-state condition, so bill
        // 2 also moves to 13.
        Inputs.record(input, "mpdm_statescheme").getJSONArray("entryentity").getJSONObject(0).remove("prestates");
        JSONObject out = Runner.run(input);
        assertEquals("[1,2]", out.getJSONArray("successIds").toJSONString());
        assertEquals(13L, BusinessDataServiceHelper.loadSingle(2L, "pom_mroorder").getLong("pjstate"));
    }
}
