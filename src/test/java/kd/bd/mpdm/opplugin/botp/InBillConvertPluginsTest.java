/*
 * Runs BOTP pushes from JSON inputs under inbill/ and inspects the first target bill. Each test
 * loads a fresh input and may edit its data, params or action; target() fails on any unsuccessful
 * run. One group covers plan-scope defaults and the split of report, transfer and process report
 * rows into quality rows with rounded base quantities. The rest cover the book date, shipper and
 * settlement defaults of the inbound bill, and the orgs and unpicked quantities of return
 * applications.
 */
package kd.bd.mpdm.opplugin.botp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Scanner;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Runner;
import kd.bos.host.Store;

/** Pushes into inbound and inventory bills: inputs under src/test/resources/inbill, as a user hands them to the start. */
public class InBillConvertPluginsTest {

    static JSONObject input(String name) {
        // Each call parses the file again, so edits in one test never reach another.
        return kd.bd.mpdm.opplugin.Inputs.load("inbill/" + name);
    }

    static JSONObject target(JSONObject input) {
        JSONObject out = Runner.run(input);
        // The messages become the failure text, so a failed push shows why.
        assertTrue(out.getJSONArray("messages").toString(), out.getBooleanValue("success"));
        return out.getJSONArray("targets").getJSONObject(0);
    }

    static JSONObject record(JSONObject input, String entity, long id) {
        // Finds a record by id in the input's data array and throws when it is absent, so a wrong
        // id fails instead of editing nothing.
        for (Object r : input.getJSONObject("data").getJSONArray(entity)) {
            if (((JSONObject) r).getLongValue("id") == id) {
                return (JSONObject) r;
            }
        }
        throw new IllegalArgumentException(entity + " " + id);
    }

    static void assertQty(String expected, JSONObject row, String field) {
        // compareTo ignores scale, so 2.5 matches 2.50.
        assertEquals(field, 0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)));
    }

    static long ref(JSONObject obj, String field) {
        JSONObject ref = obj.getJSONObject(field);
        // An absent reference reads as 0, which the tests use for a field left empty.
        return ref == null ? 0L : ref.getLongValue("id");
    }

    @Test
    public void pushedOrderRowsGetTheMaterialsPlanScopeDefaults() {
        JSONArray rows = target(input("order-to-order-inware.json")).getJSONArray("treeentryentity");
        // Row 0 arrives empty and takes every default from the plan scope.
        JSONObject empty = rows.getJSONObject(0);
        assertEquals(11L, ref(empty, "inwardept"));
        assertEquals(41L, ref(empty, "planscope"));
        assertEquals(21L, ref(empty, "warehouse"));
        assertEquals(31L, ref(empty, "location"));
        JSONObject filled = rows.getJSONObject(1);  // its receipt org and warehouse stay; no location with its warehouse
        assertEquals(12L, ref(filled, "inwardept"));
        assertEquals(41L, ref(filled, "planscope"));
        assertEquals(22L, ref(filled, "warehouse"));
        assertEquals(0L, ref(filled, "location"));
    }

    @Test
    public void withoutPlanScopeNoDefaultsAreFilled() {
        JSONObject input = input("order-to-order-inware.json");
        // Without the input's params, no receipt org or warehouse default is filled.
        input.remove("params");
        JSONObject row = target(input).getJSONArray("treeentryentity").getJSONObject(0);
        assertEquals(0L, ref(row, "inwardept"));
        assertEquals(0L, ref(row, "warehouse"));
    }

    @Test
    public void reportRowSplitsIntoQualifiedScrapAndUnqualifiedRows() {
        JSONArray rows = target(input("report-to-inbill.json")).getJSONArray("billentry");
        // One report row yields three rows, in the order qualified A, scrap D, unqualified B.
        assertEquals(3, rows.size());
        String[] status = {"A", "D", "B"};
        String[] base = {"22", "3", "2"};     // 20 + 5.5 - 3 stored, 4 - 1, 2.4 - 0; Pcs has no decimals, truncated
        String[] boxes = {"1.88", "0.25", "0.2"};  // the unrounded base quantity in boxes of 12
        // The stored part goes to receivedqty, while baseqty and receivalqty carry the remainder.
        String[] stored = {"3", "1", "0"};
        // The qualified row has no inventory status; the other two must carry these fixed ids.
        long[] invStatus = {0L, 691928796160567296L, 1536101894978546688L};
        for (int i = 0; i < 3; i++) {
            JSONObject row = rows.getJSONObject(i);
            assertEquals(status[i], row.getString("qualitystatus"));
            assertQty(base[i], row, "baseqty");
            assertQty(base[i], row, "receivalqty");
            assertQty(stored[i], row, "receivedqty");
            assertQty(boxes[i], row, "qty");
            assertQty(boxes[i], row, "qtyunit2nd");
            assertEquals(invStatus[i], ref(row, "invstatus"));
            // Every row takes unit 42 and base unit 41, whatever its quality status.
            assertEquals(42L, ref(row, "unit"));
            assertEquals(41L, ref(row, "baseunit"));
        }
    }

    @Test
    public void baseQuantitiesRoundByTheBaseUnitsPrecisionAccount() {
        // Each case gives base unit 41's precision account code, then the three expected base
        // quantities. From 22.5, 3 and 2.4, half up gives 23, 3, 2; down gives 22, 3, 2; up gives
        // 23, 3, 3.
        String[][] cases = {{"1", "23", "3", "2"}, {"2", "22", "3", "2"}, {"3", "23", "3", "3"}};
        for (String[] c : cases) {
            JSONObject input = input("report-to-inbill.json");
            record(input, "bd_measureunits", 41L).put("precisionaccount", c[0]);
            JSONArray rows = target(input).getJSONArray("billentry");
            for (int i = 0; i < 3; i++) {
                assertQty(c[i + 1], rows.getJSONObject(i), "baseqty");
            }
        }
        JSONObject input = input("report-to-inbill.json");
        // With one decimal place, the first row's 22.5 stays unrounded.
        record(input, "bd_measureunits", 41L).put("precision", 1);
        assertQty("22.5", target(input).getJSONArray("billentry").getJSONObject(0), "baseqty");
    }

    @Test
    public void onlyTheQuantitiesPresentGiveRows() {
        JSONObject input = input("report-to-inbill.json");
        JSONObject entry = record(input, "pom_mftorderreport", 300L).getJSONArray("sumentry").getJSONObject(0);
        // Zero scrap and rework quantities drop their rows, leaving only the qualified one.
        entry.put("scrappedbsqty", 0);
        entry.put("reworkbsqty", 0);
        JSONArray rows = target(input).getJSONArray("billentry");
        assertEquals(1, rows.size());
        assertEquals("A", rows.getJSONObject(0).getString("qualitystatus"));
    }

    @Test
    public void shopFloorBillsSplitLessWhatIsStoredButNotBelowZero() {
        JSONObject input = input("report-to-inbill.json");
        input.getJSONObject("data").remove("pom_mftorderreport");
        // Conformity 10 less 4 stored in gives 6, and bad 2 less 0 gives 2. Discard 1 less 1.5
        // would be -0.5 and is held at 0.
        input.getJSONObject("data").put("sfc_protransferbill", JSON.parseArray("[{'id':400,'billno':'TR-001',"
            + "'outentryentity':[{'id':4001,'material':{'$ref':'bd_materialinventoryinfo','id':50},'conformitybaseqty':10.0,"
            + "'badconformitybaseqty':2.0,'discardbaseqty':1.0,'qualifiedinbaseqty':4.0,'badqualifiedinbaseqty':0.0,"
            + "'scrapinbaseqty':1.5}]}]"));
        input.put("action", JSON.parseObject("{'push':'sfc_protransferbill_to_mftmanuinbill','ids':[400]}"));
        JSONArray rows = target(input).getJSONArray("billentry");
        assertEquals(3, rows.size());
        // Here the order is qualified, unqualified, scrap, unlike the report's.
        String[] status = {"A", "B", "D"};
        String[] base = {"6", "2", "0"};
        for (int i = 0; i < 3; i++) {
            assertEquals(status[i], rows.getJSONObject(i).getString("qualitystatus"));
            assertQty(base[i], rows.getJSONObject(i), "baseqty");
            assertEquals("sfc_protransferbill", rows.getJSONObject(i).getString("srcbillentity"));
        }
        // The scrap and unqualified rows carry the same inventory status ids as in the report
        // split.
        assertEquals(691928796160567296L, ref(rows.getJSONObject(2), "invstatus"));
        assertEquals(1536101894978546688L, ref(rows.getJSONObject(1), "invstatus"));
    }

    @Test
    public void processReportUnqualifiedRowGetsTheUnqualifiedStatus() {
        JSONObject input = input("report-to-inbill.json");
        input.getJSONObject("data").put("sfc_processreportbill", JSON.parseArray("[{'id':500,'billno':'PR-1','sumentry':[{'id':5001,"
            + "'subentryentity1':[{'id':5002,'material':{'$ref':'bd_materialinventoryinfo','id':50},'qualifyqty3':5.0,'badqualifyqty3':2.0}]}]}]"));
        input.put("action", JSON.parseObject("{'push':'sfc_processreportbill_to_mftmanuinbill','ids':[500]}"));
        JSONObject row = target(input).getJSONArray("billentry").getJSONObject(1);
        assertEquals("B", row.getString("qualitystatus"));
        assertEquals(1536101894978546688L, ref(row, "invstatus"));
    }

    @Test
    public void reportRowThatCannotSplitIsKeptBesideTheSplitRows() {
        JSONObject input = input("report-to-inbill.json");
        // Entry 3002 has only a qualified quantity and is expected as a fourth row beside the
        // three split from the first entry.
        record(input, "pom_mftorderreport", 300L).getJSONArray("sumentry").add(JSON.parseObject("{'id':3002,'qualifybsqty':1.0}"));
        JSONArray rows = target(input).getJSONArray("billentry");
        assertEquals(4, rows.size());
        assertEquals(3002L, rows.getJSONObject(3).getLongValue("srcbillentryid"));
    }

    @Test
    public void orderToInboundBillFillsInventoryDefaults() {
        JSONObject bill = target(input("order-to-inbill.json"));
        assertEquals(20L, ref(bill, "shipper"));           // the accounting org: the company of the org
        assertEquals(1L, ref(bill, "settlecurrency"));
        assertEquals("2026-12-01 00:00:00", bill.getString("bookdate"));  // org 30 closed up to 2026-11-30
        JSONObject row = bill.getJSONArray("billentry").getJSONObject(0);
        assertEquals(71L, ref(row, "invtype"));
        assertEquals(81L, ref(row, "invstatus"));
        assertQty("2.5", row, "qtyunit2nd");                // 30 Pcs in boxes of 12
        assertEquals(25L, ref(row, "entrysettleorg"));     // the accounting org of the production org
    }

    @Test
    public void bookDateAndShipperFollowTheOrgsRecords() {
        JSONObject input = input("order-to-inbill.json");
        // A business time later than the org's open date becomes the book date. The added default
        // bos_org_biz link from org 25 to org 30 makes 25 the shipper instead of 20.
        record(input, "pom_mftorder", 100L).put("biztime", "2026-12-05");
        input.getJSONObject("data").getJSONArray("bos_org_biz").add(JSON.parseObject("{'id':92,'fromorg':{'$ref':'bos_org',"
            + "'id':25},'fromviewtype':'10','toorg':{'$ref':'bos_org','id':30},'toviewtype':'05','isdefault':true}"));
        JSONObject bill = target(input);
        assertEquals("2026-12-05 00:00:00", bill.getString("bookdate"));
        assertEquals(25L, ref(bill, "shipper"));
    }

    @Test
    public void returnApplyBillGetsOrgsCurrencyAndUnpickedQuantities() {
        // Row 0 has 6 left unpicked, 12 in base units. Row 1 has nothing left and no check back.
        JSONObject bill = target(input("stock-to-returnapply.json"));
        assertEquals(20L, ref(bill, "accountorg"));
        assertEquals(31L, ref(bill, "applydept"));   // the user's main department under the org
        assertEquals(1L, ref(bill, "settlecurrency"));
        JSONArray rows = bill.getJSONArray("billentry");
        assertEquals(33L, ref(rows.getJSONObject(0), "qcorg"));
        assertTrue(rows.getJSONObject(0).getBooleanValue("checkback"));
        assertFalse(rows.getJSONObject(1).getBooleanValue("checkback"));
        assertQty("6", rows.getJSONObject(0), "unpickqty");
        assertQty("12", rows.getJSONObject(0), "unpickbaseqty");
        assertQty("0", rows.getJSONObject(1), "unpickqty");
    }

    @Test
    public void qualityOrgIsTheInventoryOrgWhenItInspects() {
        JSONObject input = input("stock-to-returnapply.json");
        // Once inventory org 30 inspects, it replaces 33 as the quality org.
        record(input, "bos_org", 30L).put("fisqc", true);
        JSONObject row = target(input).getJSONArray("billentry").getJSONObject(0);
        assertEquals(30L, ref(row, "qcorg"));
    }

    @Test
    public void stockWithoutOrgsGivesReturnApplyRowsWithoutOrgs() {
        JSONObject input = input("stock-to-returnapply.json");
        JSONObject stock = record(input, "pom_mftstock", 200L);
        // Without the inventory org no row gets a quality org, even with 33 set on every stock
        // entry.
        stock.remove("invorg");
        for (Object row : stock.getJSONArray("stockentry")) {
            ((JSONObject) row).put("qcorg", JSON.parseObject("{'$ref':'bos_org','id':33}"));
        }
        JSONArray rows = target(input).getJSONArray("billentry");
        assertEquals(0L, ref(rows.getJSONObject(0), "qcorg"));
        assertEquals(0L, ref(rows.getJSONObject(1), "qcorg"));
        // Removing the org too empties accountorg but leaves the unpicked quantities as before.
        stock.remove("org");
        JSONObject bill = target(input);
        assertEquals(0L, ref(bill, "accountorg"));
        assertQty("6", bill.getJSONArray("billentry").getJSONObject(0), "unpickqty");
    }

    @Test
    public void pushWhoseSaveFailsReportsTheSaveMessagesAndStoresNothing() {
        JSONObject input = input("order-to-order-inware.json");
        // With save on, the save fails on row 1's empty production info. Nothing is kept: the
        // seeded order stays the only one and no link rows exist.
        input.getJSONObject("action").put("save", true);
        JSONObject out = Runner.run(input);
        assertFalse(out.getBooleanValue("success"));
        assertTrue(out.getJSONArray("successIds").isEmpty());
        assertEquals("[\"当第1行产品对应的物料生产信息为空。\"]", out.getJSONArray("messages").toJSONString());
        assertEquals(1, Store.all("pom_mftorder").size());
        assertTrue(Store.all("botp_link").isEmpty());
    }
}
