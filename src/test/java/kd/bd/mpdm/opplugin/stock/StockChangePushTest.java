package kd.bd.mpdm.opplugin.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.mftorder.utils.ICreateStockExpandPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/** The change bill pushed from a component list, and a change bill pushed back to its list. */
public class StockChangePushTest {

    /** A configured component list extension: marks the rows it is called on. */
    public static class MarkingExpandPlugin implements ICreateStockExpandPlugin {
        /**
         * Runs on rows the component list builds when configured in mpdm_expandconfig; the remark
         * shows which rows it ran on.
         */
        @Override
        public void setStockEntryByChild(DynamicObject stockEntry, DynamicObject stock) {
            stockEntry.set("remark", "expanded");
        }
    }

    @Test
    public void pushOfAListRowMakesANumberedChangeBillAndTheListHasADownstreamBill() {
        JSONObject input = StockInputs.base();
        // The list is audited (status C) before it is pushed.
        StockInputs.first(input, "pom_mftstock").put("billstatus", "C");
        // Pushing entry 801 alone gives a change bill with one row and the first number of its
        // sequence.
        input.put("action", JSON.parseObject("{\"push\":\"mftstock_xmftstock\",\"ids\":[800],\"entryIds\":[801],\"save\":true}"));
        JSONObject out = Runner.run(input);
        assertTrue(out.getString("messages"), out.getBooleanValue("success"));
        long billId = out.getJSONArray("successIds").getLongValue(0);
        DynamicObject bill = Store.load("pom_xmftstock", billId);
        assertEquals("POM_XMFTSTOCK-00001", bill.getString("billno"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("stockentry");
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals("MS-001", row.getString("stockno"));
        // The change row keeps the source list number, entry id and seq, which tie it back to the
        // list row.
        assertEquals(801L, row.getLong("stockentryid"));
        assertEquals(1, row.getInt("stockentryseq"));
        assertEquals(402L, row.getDynamicObject("materialid").getPkValue());
        assertEquals(701L, row.getDynamicObject("entryorderentryid").getPkValue());
        assertEquals("2026-03-02 00:00:00", row.getString("demanddate"));
        assertEquals(0, BigDecimal.TEN.compareTo(row.getBigDecimal("productbaseqty")));
        assertEquals(0, BigDecimal.TEN.compareTo(row.getBigDecimal("demandqty")));
        // After the push, the list is tracked as having a downstream bill.
        assertTrue(BFTrackerServiceHelper.isPush("pom_mftstock", 800L));

        // A second push followed by updatestock: the update is refused because the list now has a
        // downstream bill.
        input.put("action", JSON.parseArray("[{\"push\":\"mftstock_xmftstock\",\"ids\":[800],\"save\":true},"
            + "{\"operation\":\"updatestock\",\"entity\":\"pom_mftstock\",\"ids\":[800]}]"));
        JSONArray steps = Runner.run(input).getJSONArray("steps");
        assertFalse(steps.getJSONObject(1).getBooleanValue("success"));
        assertEquals("存在下游单据,更新失败。", steps.getJSONObject(1).getJSONArray("messages").getString(0));
    }

    @Test
    public void pushedBackChangeUpdatesTheChangedRowLeavingNamedFieldsAndAddsTheNewRowFromTheBom() {
        JSONObject input = StockInputs.base();
        // warehouseid is named as a field the push back must not overwrite, so warehouse 900 on
        // the change row is not applied.
        input.getJSONObject("data").put("pdm_updatestockfield", JSON.parseArray("[{\"id\":960,\"bizobject\":\"pom_mftstock\","
            + "\"status\":\"C\",\"enable\":\"1\",\"entryentity\":[{\"fieldnumber\":\"warehouseid\"}]}]"));
        input.getJSONObject("data").put("mpdm_expandconfig", JSON.parseArray("[{\"number\":\"ICreateStockExpandPlugin.setStockEntryByChild\","
            + "\"classpath\":\"" + MarkingExpandPlugin.class.getName() + "\",\"enable\":\"1\"}]"));
        // Row 1001 (type B) changes existing entry 801's demand to 22. Row 1002 (type A, entry id
        // 0) adds a material from BOM entry 602.
        JSONObject change = JSON.parseObject("{\"id\":1000,\"billno\":\"XMS-001\",\"billstatus\":\"C\","
            + "\"org\":{\"$ref\":\"bos_org\",\"id\":100},\"orderentryid\":{\"$ref\":\"pom_mftorder_f7\",\"id\":701},\"stockentry\":["
            + "{\"id\":1001,\"entrychangetype\":\"B\",\"stockid\":800,\"stockno\":\"MS-001\",\"stockentryid\":801,"
            + "\"materialid\":{\"$ref\":\"bd_materialmftinfo\",\"id\":402},\"materielmasterid\":{\"$ref\":\"bd_material\",\"id\":302},\"isbomextend\":true,\"bomentryid\":601,"
            + "\"qtytype\":\"A\",\"qtynumerator\":2.0,\"qtydenominator\":1.0,\"standqty\":20.0,\"demandqty\":22.0,"
            + "\"warehouseid\":{\"$ref\":\"bd_warehouse\",\"id\":900}},"
            + "{\"id\":1002,\"entrychangetype\":\"A\",\"stockid\":800,\"stockno\":\"MS-001\",\"stockentryid\":0,"
            + "\"materialid\":{\"$ref\":\"bd_materialmftinfo\",\"id\":403},\"materielmasterid\":{\"$ref\":\"bd_material\",\"id\":303},"
            + "\"bomentryid\":602,\"qtytype\":\"B\",\"qtynumerator\":3.0,\"qtydenominator\":1.0,\"scraprate\":0.0,\"fixscrap\":1.0}]}");
        JSONArray changes = new JSONArray();
        changes.add(change);
        input.getJSONObject("data").put("pom_xmftstock", changes);
        input.put("action", JSON.parseObject("{\"push\":\"xmftstock_mftstock\",\"ids\":[1000],\"save\":true}"));
        JSONObject out = Runner.run(input);
        assertTrue(out.getString("messages"), out.getBooleanValue("success"));
        assertEquals(800L, out.getJSONArray("successIds").getLongValue(0));
        DynamicObjectCollection rows = Store.load("pom_mftstock", 800L).getDynamicObjectCollection("stockentry");
        // The list had three rows; the added row is appended as the fourth, with seq 4.
        assertEquals(4, rows.size());
        DynamicObject changed = rows.get(0);
        assertEquals(0, new BigDecimal("22").compareTo(changed.getBigDecimal("demandqty")));
        // Unissued follows the new demand of 22.
        assertEquals(0, new BigDecimal("22").compareTo(changed.getBigDecimal("unissueqty")));
        assertNull(changed.getDynamicObject("warehouseid"));
        assertTrue(changed.getBoolean("isbomextend"));
        assertEquals(601L, changed.getLong("bomentryid"));
        DynamicObject added = rows.get(3);
        assertEquals(4, added.getInt("seq"));
        assertEquals(403L, added.getDynamicObject("materialid").getPkValue());
        // The unit, absent from the change row, is filled in for material 403.
        assertEquals(200L, added.getDynamicObject("materialunitid").getPkValue());
        assertTrue(added.getBoolean("isbomextend"));
        assertEquals(0, new BigDecimal("3").compareTo(added.getBigDecimal("standqty")));
        // Demand 4 is standard 3 plus fixed scrap 1 at a scrap rate of 0.
        assertEquals(0, new BigDecimal("4").compareTo(added.getBigDecimal("demandqty")));
        // A newly added row is recorded as its own parent entry.
        assertEquals(added.getPkValue(), added.get("pstockentryid"));
        assertEquals("expanded", added.getString("remark"));

        // A plugin class that cannot be loaded fails the whole push, and the message names the
        // class.
        input.getJSONObject("data").getJSONArray("mpdm_expandconfig").getJSONObject(0).put("classpath", "kd.bd.mpdm.NoSuchPlugin");
        out = Runner.run(input);
        assertFalse(out.getBooleanValue("success"));
        assertTrue(out.getString("messages"), out.getString("messages").contains("kd.bd.mpdm.NoSuchPlugin"));
    }
}
