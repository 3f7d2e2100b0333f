/*
 * Tests of the component-list change bill (pom_xmftstock), run end to end through Runner. Each
 * test merges its own records into the shared BASE data, runs one operation or a list of them,
 * then reads back step messages, stored bills, change logs and fired events. BASE holds an audited
 * list ST-1 with one row, an unaudited ST-2, and ST-3 whose order row 511 has planstatus B. Save,
 * submit and audit are checked two ways. The tests look at the messages they refuse with, and at
 * what they write: list ids resolved onto bill rows, change-log status following the bill, list
 * rows added or changed on audit, and the event raised afterwards.
 */
package kd.bd.mpdm.opplugin.stockchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

public class StockChangeOpTest {

    /**
     * Order row 501, which every row built by row() points at. It is also the row that BASE lists
     * ST-1 and ST-2 belong to.
     */
    private static final String OE = "{'$ref':'pom_mftorderentry','id':501}";
    /**
     * BASE lists and every bill() share this fragment, so their transaction types agree. A bill
     * written without it, such as X4, has no type at all.
     */
    private static final String T = "'transactiontypeid':{'$ref':'mpdm_transactproduct','id':300}";

    /** Materials, an audited list ST-1 (row 401: demand 10, issued 4), an unaudited ST-2, ST-3 of an order row not transmitted. */
    private static final String BASE = "{'bd_material':[{'id':5,'number':'M-5'},{'id':9,'number':'P-9'}],"
        + "'bd_materialmftinfo':[{'id':7,'masterid':{'$ref':'bd_material','id':5}},{'id':8,'masterid':{'$ref':'bd_material','id':5}},"
        + "{'id':10,'masterid':{'$ref':'bd_material','id':9}}],"
        + "'mpdm_transactproduct':[{'id':300,'isstockchange':true,'stockmaterials':'A'}],"
        + "'pom_mftorderentry':[{'id':501,'planstatus':'C','bizstatus':'A'},{'id':511,'planstatus':'B','bizstatus':'A'}],"
        + "'pom_mftorder':[{'id':500,'billno':'MO-1','treeentryentity':[{'id':501}]}],"
        + "'pom_mftstock':[{'id':400,'billno':'ST-1','billstatus':'C'," + T + ",'orderentryid':" + OE + ","
        + "'productid':{'$ref':'bd_materialmftinfo','id':10},'stockentry':[{'id':401,'materialid':{'$ref':'bd_materialmftinfo','id':7},"
        + "'demandqty':10.0,'extraratioqty':10.0,'actissueqty':4.0,'unissueqty':6.0,'cansendqty':6.0}]},"
        + "{'id':410,'billno':'ST-2','billstatus':'A'," + T + ",'orderentryid':" + OE + ",'stockentry':[{'id':411}]},"
        + "{'id':420,'billno':'ST-3','billstatus':'C'," + T + ",'orderentryid':{'$ref':'pom_mftorderentry','id':511},'stockentry':[{'id':421}]}]}";

    /** An imported change row on a list, with the required fields filled. */
    private static String row(String stockNo, String type, int material, String more) {
        // The required fields are filled here so that a test only varies what it checks. more is
        // appended after the last field, so it must begin with a comma, as in ",'stockid':400".
        return "{'islead':true,'isbackflush':'A','overissuecontrl':'B','issuemode':'A',"
            + "'supplyorgid':{'$ref':'bd_material','id':5},'stockno':'" + stockNo + "','entrychangetype':'" + type + "',"
            + "'materialid':{'$ref':'bd_materialmftinfo','id':" + material + "},'entryorderentryid':" + OE + more + "}";
    }

    private static String bill(int id, String billNo, String status, String rows) {
        // rows is the already joined row text. The bill always carries transaction type T.
        return "{'id':" + id + ",'billno':'" + billNo + "','billstatus':'" + status + "'," + T + ",'stockentry':[" + rows + "]}";
    }

    private static JSONObject run(String data, String action) {
        JSONObject input = new JSONObject();
        // putAll replaces a whole entity key rather than merging records. A test's
        // 'mpdm_transactproduct' therefore swaps out type 300 completely, including its
        // stockmaterials.
        JSONObject base = JSON.parseObject(BASE);
        base.putAll(JSON.parseObject(data));
        input.put("data", base);
        // JSON.parse keeps either form of action: a single operation object, or an array of them
        // run in order.
        input.put("action", JSON.parse(action));
        return Runner.run(input);
    }

    private static String message(JSONObject step) {
        // Both a single step and a whole single-operation output carry a messages array, so this
        // reads the first entry of either.
        return step.getJSONArray("messages").getString(0);
    }

    @Test
    public void saveChecksImportedRowsAndTheirLists() {
        String save = "{'operation':'save','entity':'pom_xmftstock','records':[%s]}";
        // Three saves, all expected to fail. X1's row leaves several required fields empty and has
        // isbackflush B. X2 names an unknown list ST-9. X3 names the unaudited list ST-2.
        JSONArray steps = run("{}", "[" + String.format(save, bill(1, "X1", "A",
                "{'islead':true,'isstockallot':false,'stockno':'ST-1','entrychangetype':'A','isbackflush':'B'}"))
            + "," + String.format(save, bill(2, "X2", "A", row("ST-9", "A", 8, "")))
            + "," + String.format(save, bill(3, "X3", "A", row("ST-2", "A", 8, ""))) + "]").getJSONArray("steps");
        // All missing-field errors of row 1 come back joined in one message, so the check reports
        // every gap instead of stopping at the first.
        assertEquals("第[1]行分录倒冲为‘始终倒冲’,仓库必填。第[1]行分录倒冲为‘始终倒冲’,倒冲时机必填。第[1]行分录超发控制必填。"
            + "第[1]行分录供货库存组织必填。第[1]行分录领送料方式必填。", message(steps.getJSONObject(0)));
        assertEquals("组件清单号[ST-9]在系统中不存在,请检查数据.", message(steps.getJSONObject(1)));
        assertEquals("第[1]行对应的组件清单未审核。", message(steps.getJSONObject(2)));
        for (Object step : steps) {
            assertFalse(((JSONObject) step).getBooleanValue("success"));
        }
        // Refused saves leave nothing in the store.
        assertTrue(Store.all("pom_xmftstock").isEmpty());
    }

    @Test
    public void billsWithoutTypeOrMaterialAreCheckedWithoutCrashing() {
        String noMaterial = "{'entrychangetype':'A','stockno':'ST-1','stockid':400,'entryorderentryid':" + OE + "}";
        // X4 is written by hand without T, so it has no transaction type. X5's row has a type but
        // no material, and gives the list id 400 directly.
        JSONArray steps = run("{}", "[{'operation':'save','entity':'pom_xmftstock','records':[{'id':4,'billno':'X4','stockentry':["
            + row("ST-1", "A", 8, "") + "]}]},{'operation':'save','entity':'pom_xmftstock','records':[" + bill(5, "X5", "A", noMaterial)
            + "]},{'operation':'submit','entity':'pom_xmftstock','ids':[5]}]").getJSONArray("steps");
        // X4 is refused because its missing type differs from ST-1's type. X5 must still save and
        // submit without throwing.
        assertEquals("第[1]行分录数据：变更单的事务类型必须与组件清单的事务类型一致.", message(steps.getJSONObject(0)));
        assertTrue(steps.getString(1), steps.getJSONObject(1).getBooleanValue("success"));
        assertTrue(steps.getString(2), steps.getJSONObject(2).getBooleanValue("success"));
    }

    @Test
    public void goodBillIsSavedWithItsChangeLog() {
        JSONObject out = run("{}", "{'operation':'save','entity':'pom_xmftstock','records':[" + bill(700, "X1", "A",
            row("ST-1", "B", 7, ",'id':702,'stockentryseq':'1','demandqty':12.0")) + "]}");
        assertTrue(out.getBooleanValue("success"));
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(700L, "pom_xmftstock").getDynamicObjectCollection("stockentry").get(0);
        // Save fills in list 400 and its row 401 from the imported list number and row data.
        assertEquals(400L, entry.getLong("stockid"));
        assertEquals(401L, entry.getLong("stockentryid"));
        List<DynamicObject> logs = Store.all("pom_stockchangelog");
        // Exactly one change log is written, in the bill's status A, pointing at bill row 702.
        assertEquals(1, logs.size());
        assertEquals("A", logs.get(0).getString("billstatus"));
        assertEquals(702L, logs.get(0).getLong("xstockentryid"));
    }

    @Test
    public void submitRefusesRowsOnBadListsOrdersAndChangedMaterials() {
        // X0 is an unsubmitted bill whose row on ST-1 uses material 10, whose master is P-9. X2
        // and X3 sit on lists ST-2 and ST-3.
        String data = "{'pom_xmftstock':[" + bill(800, "X0", "A", row("ST-1", "A", 10, ",'stockid':400")) + ","
            + bill(710, "X2", "A", row("ST-2", "A", 8, ",'stockid':410")) + ","
            + bill(720, "X3", "A", row("ST-3", "A", 8, ",'stockid':420")) + "]}";
        // X4 changes the same material 10 on ST-1 and is submitted from records rather than ids.
        String fresh = bill(730, "X4", "A", row("ST-1", "A", 10, ",'stockid':400,'materielmasterid':{'$ref':'bd_material','id':9}"));
        JSONArray steps = run(data, "[{'operation':'submit','entity':'pom_xmftstock','ids':[710]},"
            + "{'operation':'submit','entity':'pom_xmftstock','ids':[720]},"
            + "{'operation':'submit','entity':'pom_xmftstock','records':[" + fresh + "]}]").getJSONArray("steps");
        assertEquals("第[1]行对应的组件清单未审核。", message(steps.getJSONObject(0)));
        // ST-3 belongs to order row 511, whose planstatus B is refused.
        assertEquals("第[1]条分录对应的工单行，行状态不满足计划状态：下达，业务状态：正常。", message(steps.getJSONObject(1)));
        // The conflict is reported by master material number P-9 and by the open bill X0.
        assertEquals("第[1]行对应的组件清单分录物料[P-9]存在未审核的组件清单变更单[X0]。", message(steps.getJSONObject(2)));
        // A refused submit leaves the bill in status A.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(710L, "pom_xmftstock").getString("billstatus"));
    }

    @Test
    public void goodBillIsSubmittedWithMasterIdsAndLowDemandWarns() {
        JSONObject out = run("{'pom_xmftstock':[" + bill(700, "X1", "A", row("ST-1", "B", 7,
            ",'id':702,'stockid':400,'stockentryid':401,'stockentryseq':'1','demandqty':3.0")) + "]}",
            "{'operation':'submit','entity':'pom_xmftstock','ids':[700]}");
        assertTrue(out.getBooleanValue("success"));
        // The low demand only warns: the submit still succeeds, with this message.
        assertEquals("第[1]行对应的需求数量小于已领数量。", message(out));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(700L, "pom_xmftstock");
        assertEquals("B", bill.getString("billstatus"));
        // materielmasterid is filled from material 7's masterid, which is 5.
        assertEquals(5L, bill.getDynamicObjectCollection("stockentry").get(0).getLong("materielmasterid"));
        // The change log follows the bill from A to B.
        assertEquals("B", Store.all("pom_stockchangelog").get(0).getString("billstatus"));
    }

    @Test
    public void auditAddsAndChangesListRows() {
        // Row 701 adds material 8 with demand 5. Row 702 modifies list row 401 to demand 12 and
        // extra-ratio quantity 13.
        String rows = row("ST-1", "A", 8, ",'id':701,'stockid':400,'demandqty':5.0") + ","
            + row("ST-1", "B", 7, ",'id':702,'stockid':400,'stockentryid':401,'stockentryseq':'1','demandqty':12.0,'extraratioqty':13.0");
        // The bill and both logs start in status B. The change config lists demandqty and
        // extraratioqty as the fields a change may carry.
        String data = "{'pom_xmftstock':[" + bill(700, "X1", "B", rows) + "],"
            + "'pom_stockchangelog':[{'id':90,'xstockentryid':701,'billstatus':'B'},{'id':91,'xstockentryid':702,'billstatus':'B'}],"
            + "'mpdm_changeconfig':[{'id':50,'bizobject':'pom_xmftstock','changetype':'b','status':'C','enable':'1',"
            + "'entryentity':[{'fieldnumber':'demandqty'},{'fieldnumber':'extraratioqty'}]}]}";
        JSONObject out = run(data, "{'operation':'audit','entity':'pom_xmftstock','ids':[700]}");
        assertTrue(out.getString("messages"), out.getBooleanValue("success"));
        DynamicObjectCollection stockRows = BusinessDataServiceHelper.loadSingle(400L, "pom_mftstock").getDynamicObjectCollection("stockentry");
        assertEquals(2, stockRows.size());
        // The modified row keeps its issued 4, so unissueqty becomes 12 − 4 = 8 and cansendqty
        // becomes 13 − 4 = 9. Before, they were 6 and 6.
        assertEquals(0, new BigDecimal("12").compareTo(stockRows.get(0).getBigDecimal("demandqty")));
        assertEquals(0, new BigDecimal("8").compareTo(stockRows.get(0).getBigDecimal("unissueqty")));
        assertEquals(0, new BigDecimal("9").compareTo(stockRows.get(0).getBigDecimal("cansendqty")));
        DynamicObject added = stockRows.get(1);
        assertEquals(8L, added.getDynamicObject("materialid").getPkValue());
        // The added list row takes seq 2, after the existing row.
        assertEquals(2, added.getInt("seq"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(700L, "pom_xmftstock");
        assertEquals("C", bill.getString("billstatus"));
        // The bill's add row is linked back to the list row audit created for it.
        assertEquals(added.getPkValue(), bill.getDynamicObjectCollection("stockentry").get(0).get("stockentryid"));
        for (DynamicObject log : Store.all("pom_stockchangelog")) {
            assertEquals("C", log.getString("billstatus"));
        }
        // The last event raised is auditCalMaterial. It names order 500, the order whose
        // treeentryentity holds row 501.
        String[] event = EventServiceHelper.triggered().get(EventServiceHelper.triggered().size() - 1);
        assertEquals("auditCalMaterial", event[0]);
        assertEquals("[\"500\"]", JSON.parseObject(event[1]).getString("orderids"));
    }

    @Test
    public void auditRefusesUnknownModifyRowsAndListsWithoutStockChange() {
        // Type 300 is replaced by one without stock change. The modify row names material 8, while
        // list row 401 holds material 7.
        String data = "{'mpdm_transactproduct':[{'id':300,'isstockchange':false}],'pom_xmftstock':[" + bill(700, "X1", "B",
            row("ST-1", "B", 8, ",'stockid':400,'stockentryid':401,'stockentryseq':'1'")) + "]}";
        JSONObject out = run(data, "{'operation':'audit','entity':'pom_xmftstock','ids':[700]}");
        assertFalse(out.getBooleanValue("success"));
        // Both errors come back in one messages array, and the bill stays in B.
        assertEquals("[\"第[1]行对应组件清单的事务类型未启用组件清单变更。\",\"第[1]行变更方式为修改，组件清单编号不存在对应的组件编码和行号。\"]",
            out.getString("messages"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(700L, "pom_xmftstock").getString("billstatus"));
    }
}
