/*
 * Tests submit and updatestock on component list 800 built from base.json. Submit checks the
 * rework rule for the product type and fills lots when lot master data is on. Update replaces the
 * BOM-derived rows with rows expanded from the BOM and keeps the manual row. The expanded
 * quantities depend on the usage type, the wastage formula and whether the type considers loss.
 * Refusals for order row status, downstream bills and merged orders leave the rows untouched.
 */
package kd.bd.mpdm.opplugin.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;
import kd.bos.host.Store;

/** Component list submit (rework check, lot match) and update from BOM (expansion and its refusals). */
public class StockSubmitUpdateTest {

    @Test
    public void submitOfReworkTypeWithoutReworkRowIsRefusedAndWithOneIsSubmittedWithLots() {
        JSONObject input = StockInputs.base();
        // Product type D needs at least one row marked rework, and base.json has none, so submit
        // is refused and the bill stays at A.
        StockInputs.first(input, "mpdm_transactproduct").put("producttype", "D");
        input.put("action", StockInputs.operation("submit", 800));
        JSONObject out = Runner.run(input);
        assertFalse(out.getBooleanValue("success"));
        assertEquals("生产类型=库存改制时，需满足至少一行组件的“返工”=是", out.getJSONArray("messages").getString(0));
        assertEquals("A", Store.get("pom_mftstock", 800L).getString("billstatus"));

        // Marking the third row as rework satisfies the rule. The bd.lotmainfile parameter with
        // lot 950 for material 302 lets submit set row 0's lot, while row 1 gets none.
        StockInputs.rows(input, "pom_mftstock").getJSONObject(2).put("rework", true);
        input.put("params", JSON.parseObject("{\"bd.lotmainfile\": true}"));
        input.getJSONObject("data").put("bd_lot",
            JSON.parseArray("[{\"id\":950,\"number\":\"L1\",\"material\":{\"$ref\":\"bd_material\",\"id\":302}}]"));
        out = Runner.run(input);
        assertTrue(out.getBooleanValue("success"));
        DynamicObject stock = Store.load("pom_mftstock", 800L);
        assertEquals("B", stock.getString("billstatus"));
        assertEquals(950L, stock.getDynamicObjectCollection("stockentry").get(0).getDynamicObject("lot").getPkValue());
        assertEquals(null, stock.getDynamicObjectCollection("stockentry").get(1).getDynamicObject("lot"));
    }

    @Test
    public void updateReplacesTheBomRowsByTheBomsComponentsWithQuantities() {
        JSONObject input = StockInputs.base();
        input.put("action", StockInputs.operation("updatestock", 800));
        JSONObject out = Runner.run(input);
        assertTrue(out.getString("messages"), out.getBooleanValue("success"));
        DynamicObjectCollection rows = Store.load("pom_mftstock", 800L).getDynamicObjectCollection("stockentry");
        // Three rows remain: manual row 803, moved first with seq 3, then the two expanded BOM
        // rows with seq 1 and 2.
        assertEquals(3, rows.size());
        DynamicObject manual = rows.get(0);
        assertEquals(803L, manual.getPkValue());
        assertEquals(3, manual.getInt("seq"));
        DynamicObject first = rows.get(1);
        DynamicObject second = rows.get(2);
        assertEquals(1, first.getInt("seq"));
        assertEquals(402L, first.getDynamicObject("materialid").getPkValue());
        assertEquals(601L, first.getLong("bomentryid"));
        // variable usage: 10 x 2 / 1 = 20, scrap 10% (formula B): 22; used 22 x 2 received / 10 = 4.4
        assertEquals(0, new BigDecimal("20").compareTo(first.getBigDecimal("standqty")));
        assertEquals(0, new BigDecimal("22").compareTo(first.getBigDecimal("demandqty")));
        assertEquals(0, new BigDecimal("4.4").compareTo(first.getBigDecimal("useqty")));
        // The expanded row also carries warehouse 900 and unit 200.
        assertEquals(900L, first.getDynamicObject("warehouseid").getPkValue());
        assertEquals(200L, first.getDynamicObject("materialunitid").getPkValue());
        // fixed usage 3 / 1 = 3, fixed scrap 1: 4
        assertEquals(2, second.getInt("seq"));
        assertEquals(0, new BigDecimal("3").compareTo(second.getBigDecimal("standqty")));
        assertEquals(0, new BigDecimal("4").compareTo(second.getBigDecimal("demandqty")));
        assertEquals(0, new BigDecimal("4").compareTo(second.getBigDecimal("cansendqty")));
    }

    @Test
    public void updateTakesTheMaterialPlansWastageFormulaAndNoLossWhenTheTypeDoesNotConsiderIt() {
        JSONObject input = StockInputs.base();
        // A material plan for material 302 in org 100 sets formula A, so the row at index 1 gets
        // 20 / (1 - 10%) instead of the 22 from formula B.
        input.getJSONObject("data").put("mpdm_materialplan", JSON.parseArray("[{\"id\":960,\"wastagerateformula\":\"A\","
            + "\"masterid\":{\"$ref\":\"bd_material\",\"id\":302},\"createorg\":{\"$ref\":\"bos_org\",\"id\":100}}]"));
        input.put("action", StockInputs.operation("updatestock", 800));
        assertTrue(Runner.run(input).getBooleanValue("success"));
        // 20 / (1 - 10%)
        assertEquals("22.2222222222", Store.load("pom_mftstock", 800L).getDynamicObjectCollection("stockentry").get(1)
            .getBigDecimal("demandqty").toPlainString());
        // With isconsiderloss false, the demand equals the standard 20 with no wastage added.
        StockInputs.first(input, "mpdm_transactproduct").put("isconsiderloss", false);
        assertTrue(Runner.run(input).getBooleanValue("success"));
        assertEquals(0, new BigDecimal("20").compareTo(Store.load("pom_mftstock", 800L)
            .getDynamicObjectCollection("stockentry").get(1).getBigDecimal("demandqty")));
    }

    @Test
    public void updateGivesAReplacementRowItsMainRowAsParent() {
        JSONObject input = StockInputs.base();
        input.getJSONObject("data").put("mpdm_replaceplan", JSON.parseArray("[{\"id\":650,\"number\":\"RP-1\"}]"));
        JSONArray bomRows = StockInputs.first(input, "pdm_mftbom").getJSONArray("entry");
        // The first BOM row is the main row of replace plan 650 and the second is its replacement.
        bomRows.getJSONObject(0).fluentPut("entryreplaceplan", StockInputs.ref("mpdm_replaceplan", 650))
            .put("entryisreplaceplanmm", true);
        bomRows.getJSONObject(1).fluentPut("entryreplaceplan", StockInputs.ref("mpdm_replaceplan", 650))
            .put("entryisreplace", true);
        input.put("action", StockInputs.operation("updatestock", 800));
        assertTrue(Runner.run(input).getBooleanValue("success"));
        DynamicObjectCollection rows = Store.load("pom_mftstock", 800L).getDynamicObjectCollection("stockentry");
        // After update the main row has pid 0, and the replacement row's pid is the main row's
        // key.
        assertEquals(0L, rows.get(1).getLong("pid"));
        assertEquals(rows.get(1).getPkValue(), rows.get(2).getLong("pid"));
    }

    @Test
    public void updateIsRefusedForAnOrderRowNotNormalForDownstreamBillsAndForMergedOrders() {
        JSONObject input = StockInputs.base();
        input.put("action", StockInputs.operation("updatestock", 800));
        // An order row with business status B is refused.
        StockInputs.first(input, "pom_mftorder_f7").put("bizstatus", "B");
        assertRefused(input, "工单业务状态不为正常,更新失败。");

        input = StockInputs.base();
        input.put("action", StockInputs.operation("updatestock", 800));
        // A row for 800 in t_pom_xmanustockentry_b makes the list count as having a downstream
        // bill.
        input.getJSONArray("sql").add("INSERT INTO t_pom_xmanustockentry_b VALUES ('800')");
        assertRefused(input, "存在下游单据,更新失败。");

        input = StockInputs.base();
        input.put("action", StockInputs.operation("updatestock", 800));
        // Merge record 990 for order 700 marks the list as coming from a merged order.
        input.getJSONObject("data").put("pom_ordermerge", JSON.parseArray("[{\"id\":990,\"mergeorderid\":700}]"));
        assertRefused(input, "合并工单产生的生产组件清单不允许更新组件清单,更新失败。");
    }

    @Test
    public void updateOfAWorkCardListChecksItsOrderRowAndType() {
        JSONObject input = StockInputs.base();
        // The list record is moved to pom_mrostock, so the work card check runs. It reports the
        // order status and the type in one message.
        input.getJSONObject("data").put("pom_mrostock", input.getJSONObject("data").remove("pom_mftstock"));
        StockInputs.first(input, "pom_mftorder_f7").put("bizstatus", "B");
        input.put("action", JSON.parseObject("{\"operation\":\"updatestock\",\"entity\":\"pom_mrostock\",\"ids\":[800]}"));
        assertEquals("[\"工单业务状态不为正常,组件清单展开不为工卡,更新失败。\"]", Runner.run(input).getString("messages"));
    }

    private static void assertRefused(JSONObject input, String message) {
        JSONObject out = Runner.run(input);
        assertFalse(out.getBooleanValue("success"));
        JSONArray messages = out.getJSONArray("messages");
        assertEquals(message, messages.getString(0));
        // A refused update must leave the original first row 801 in place, showing the rows were
        // not replaced.
        assertEquals(801L, Store.load("pom_mftstock", 800L).getDynamicObjectCollection("stockentry").get(0).getPkValue());
    }
}
