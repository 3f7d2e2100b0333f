/*
 * Runs the order merge jobs from the JSON files under examples/ through the Runner. The push
 * builds merged entries from merge bills, the audit creates the merged order, component list and
 * process plan and closes the sources, and genmantech makes the plan alone. Outcomes are read
 * three ways: the Runner output's targets and messages, records reloaded or listed from Store, and
 * single SQL values from sqlValue on the scm route. Several cases copy the first merge bill under
 * id 5002 so that two bills go through one run.
 */
package kd.bd.mpdm.opplugin.ordermerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The order merge jobs through the Runner, on the inputs in examples/. */
public class OrderMergeJobsTest {

    /**
     * Reads and parses the file again on each call, so edits made to one result never reach the
     * next; OrderedField keeps the file's key order.
     */
    private static JSONObject input(String name) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples", name)), StandardCharsets.UTF_8),
            Feature.OrderedField);
    }

    /**
     * Returns the first column of the first row as a string, or null when the query yields no
     * rows. try-with-resources closes the DataSet on the early return too.
     */
    private static String sqlValue(String sql) {
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("scm"), sql)) {
            for (Row row : ds) {
                return row.getString(ds.fields().get(0));
            }
        }
        return null;
    }

    /**
     * Finds a record the run created: the first stored record of entity whose id is not among
     * knownIds, reloaded by primary key. Returns null if every record is known; with several new
     * records, the one returned depends on Store.all's order.
     */
    private static DynamicObject newOne(String entity, long... knownIds) {
        for (DynamicObject obj : Store.all(entity)) {
            boolean known = false;
            for (long id : knownIds) {
                // |= keeps a match once found, so the loop needs no early exit.
                known |= obj.getLong("id") == id;
            }
            if (!known) {
                return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), entity);
            }
        }
        return null;
    }

    @Test
    public void mergePushSumsMainRowsGroupsChildRowsAndMarksTheSourceRows() throws IOException {
        // Main rows of one product are summed into one main row with qty 15 and ipidmerge 5101.
        // Child rows are grouped into one child row with qty 1.5, whose mappingmgid points at the
        // main row's id. Two source rows are marked with fipid 5101 and two with fipid 0.
        JSONObject out = Runner.run(input("ordermerge-merge.json"));
        assertTrue(out.toJSONString(), out.getBooleanValue("success"));
        List<JSONObject> rows = out.getJSONArray("targets").getJSONObject(0).getJSONArray("mergeetentry")
            .toJavaList(JSONObject.class);
        assertEquals(2, rows.size());
        JSONObject main = rows.get(0);
        JSONObject child = rows.get(1);
        assertEquals("C", main.getString("producttypemerge"));
        assertEquals(0, new BigDecimal("15").compareTo(main.getBigDecimal("qtymerge")));
        assertEquals(5101L, main.getLongValue("ipidmerge"));
        assertEquals("B", child.getString("producttypemerge"));
        assertEquals(202L, child.getJSONObject("productmerge").getLongValue("id"));
        assertEquals(0, new BigDecimal("1.5").compareTo(child.getBigDecimal("qtymerge")));
        assertEquals("2026-03-01 08:00:00", child.getString("planbgtimemerge"));
        assertEquals(main.getString("id"), child.getString("mappingmgid"));
        assertEquals("2", sqlValue("select count(*) from t_pom_mgsrcentry where fipid = 5101"));
        assertEquals("2", sqlValue("select count(*) from t_pom_mgsrcentry where fipid = 0"));

        // main rows of another product stay apart, each with its own child rows
        JSONObject input = input("ordermerge-merge.json");
        // Giving the second source row product 203 splits the mains into four rows, the first main
        // at qty 10. The fourth row, a child at 0.5, points at the second row, and one source row
        // is marked with fipid 5102.
        input.getJSONObject("data").getJSONArray("pom_ordermerge").getJSONObject(0).getJSONArray("srcentry")
            .getJSONObject(1).put("product", JSON.parseObject("{'$ref':'bd_material','id':203}"));
        out = Runner.run(input);
        rows = out.getJSONArray("targets").getJSONObject(0).getJSONArray("mergeetentry").toJavaList(JSONObject.class);
        assertEquals(4, rows.size());
        assertEquals(0, BigDecimal.TEN.compareTo(rows.get(0).getBigDecimal("qtymerge")));
        assertEquals(rows.get(1).getString("id"), rows.get(3).getString("mappingmgid"));
        assertEquals(0, new BigDecimal("0.5").compareTo(rows.get(3).getBigDecimal("qtymerge")));
        assertEquals("1", sqlValue("select count(*) from t_pom_mgsrcentry where fipid = 5102"));

        // two merge bills pushed together: each bill's child rows are merged into its own bill
        input = input("ordermerge-merge.json");
        JSONArray bills = input.getJSONObject("data").getJSONArray("pom_ordermerge");
        // The copy keeps two rows per entry, so its target holds one merged row against the first
        // bill's two.
        bills.add(copy(bills.getJSONObject(0), 5002L, 2));
        input.getJSONObject("action").put("ids", Arrays.asList(5001, 5002));
        out = Runner.run(input);
        assertEquals(2, out.getJSONArray("targets").getJSONObject(0).getJSONArray("mergeetentry").size());
        assertEquals(1, out.getJSONArray("targets").getJSONObject(1).getJSONArray("mergeetentry").size());
    }

    /** A copy of a merge bill under another id, its first rows of each entry with new ids. */
    private static JSONObject copy(JSONObject bill, long id, int rows) {
        // A round trip through JSON text gives a deep copy, so edits to it leave bill untouched.
        JSONObject other = JSON.parseObject(bill.toJSONString(), Feature.OrderedField);
        other.put("id", id);
        other.put("billno", "OM-" + id);
        for (String entry : new String[] {"srcentry", "mergeetentry"}) {
            JSONArray entryRows = other.getJSONArray(entry);
            // Drops rows from the end until only rows remain; an entry the bill lacks is skipped.
            while (entryRows != null && entryRows.size() > rows) {
                entryRows.remove(rows);
            }
            for (int i = 0; entryRows != null && i < entryRows.size(); i++) {
                // Adds 1000 to each kept row id so the copy's rows do not share ids with the
                // original's.
                entryRows.getJSONObject(i).put("id", entryRows.getJSONObject(i).getLongValue("id") + 1000);
            }
        }
        return other;
    }

    @Test
    public void auditMakesTheMergedOrderListAndPlanAndClosesTheSources() throws IOException {
        // Auditing bill 5001 sets its billstatus to C and creates an order whose billno starts
        // with MERGE_. That billno is written back to the bill's first merge row, and the order
        // row's qty is 15. Sources 1001 and 1002 are expected at billstatus D with their rows
        // closed, and the new component list is tied to the order row, with one entry demanding
        // 30.
        JSONObject out = Runner.run(input("ordermerge-audit.json"));
        assertTrue(out.toJSONString(), out.getBooleanValue("success"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(5001L, "pom_ordermerge");
        assertEquals("C", bill.getString("billstatus"));
        DynamicObject order = BusinessDataServiceHelper.loadSingle(bill.get("mergeorderid"), "pom_mftorder");
        assertTrue(order.getString("billno").startsWith("MERGE_"));
        assertEquals(order.getString("billno"), bill.getDynamicObjectCollection("mergeetentry").get(0).getString("mergeordeno"));
        DynamicObject orderRow = order.getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals(0, new BigDecimal("15").compareTo(orderRow.getBigDecimal("qty")));
        for (long id : new long[] {1001L, 1002L}) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(id, "pom_mftorder");
            assertEquals("D", source.getString("billstatus"));
            DynamicObject row = source.getDynamicObjectCollection("treeentryentity").get(0);
            assertEquals("C", row.getString("bizstatus"));
            assertNotNull(row.getDate("closetime"));
            assertNotNull(row.getDate("closebookdate"));
            // Order 1001 pairs with component list 2001, and order 1002 with 2002; both must end
            // at zero wipqty.
            DynamicObject sourceList = BusinessDataServiceHelper.loadSingle(id == 1001L ? 2001L : 2002L, "pom_mftstock");
            assertEquals(0, sourceList.getDynamicObjectCollection("stockentry").get(0).getBigDecimal("wipqty").signum());
        }
        DynamicObject list = newOne("pom_mftstock", 2001L, 2002L);
        assertEquals(orderRow.getLong("id"), list.getLong("orderentryid"));
        DynamicObjectCollection listRows = list.getDynamicObjectCollection("stockentry");
        assertEquals(1, listRows.size());
        assertEquals(0, new BigDecimal("30").compareTo(listRows.get(0).getBigDecimal("demandqty")));
        assertPlan(orderRow.getLong("id"));
    }

    /**
     * Shared by the audit and genmantech tests. The bill's fisgentechok column must read 1. The
     * one process plan that is neither 3001 nor 3002 must have a bill number, reference the given
     * order row, and hold operations 10 and 20 in that order.
     */
    private static void assertPlan(long orderEntryId) {
        assertEquals("1", sqlValue("select fisgentechok from t_pom_ordermerge where fid = 5001"));
        DynamicObject plan = newOne("sfc_manftech", 3001L, 3002L);
        assertFalse(plan.getString("billno").isEmpty());
        assertEquals(orderEntryId, plan.getLong("mftentryseq"));
        DynamicObjectCollection processRows = plan.getDynamicObjectCollection("proentryentity");
        assertEquals(2, processRows.size());
        assertEquals("10", processRows.get(0).getString("oprno"));
        assertEquals("20", processRows.get(1).getString("oprno"));
    }

    @Test
    public void auditRefusesListsThatDifferAndKeepsTheSources() throws IOException {
        JSONObject input = input("ordermerge-audit.json");
        // A qtynumerator of 3 on the second list's first entry makes the lists differ, so the
        // audit fails with the message naming MS-2. Nothing is changed: source 1001 stays C and
        // the bill stays B.
        input.getJSONObject("data").getJSONArray("pom_mftstock").getJSONObject(1).getJSONArray("stockentry")
            .getJSONObject(0).put("qtynumerator", 3);
        JSONObject out = Runner.run(input);
        assertFalse(out.getBooleanValue("success"));
        assertTrue(out.getJSONArray("messages").getString(0)
            .startsWith("工单合并单生成工单失败:组件清单[MS-2]合并单失败:组件明细分录第[1]行分子不一致。"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(1001L, "pom_mftorder").getString("billstatus"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(5001L, "pom_ordermerge").getString("billstatus"));

        // rows of other materials and operations are not compared, though their keys read alike end to end
        input = input("ordermerge-audit.json");
        JSONObject data = input.getJSONObject("data");
        // The two entries now differ in material (3011 against the first list's) and in oprno (0
        // against 10), so they are not compared and the differing numerator does not block the
        // audit.
        data.getJSONArray("bd_material").add(JSON.parseObject("{'id':3011,'number':'M-3011'}"));
        data.getJSONArray("pom_mftstock").getJSONObject(0).getJSONArray("stockentry").getJSONObject(0).put("oprno", "10");
        JSONObject row = data.getJSONArray("pom_mftstock").getJSONObject(1).getJSONArray("stockentry").getJSONObject(0);
        row.put("materialid", JSON.parseObject("{'$ref':'bd_material','id':3011}"));
        row.put("oprno", "0");
        row.put("qtynumerator", 3);
        out = Runner.run(input);
        assertTrue(out.toJSONString(), out.getBooleanValue("success"));
    }

    @Test
    public void twoMergeBillsPushedTogetherListEachMergedOrderUnderItsOwnOrder() throws IOException {
        JSONObject input = input("ordermerge-audit.json");
        // Source rows for bill 5002 that name orders 1001 and 1002, so the copied bill has sources
        // of its own.
        input.getJSONArray("sql").add("INSERT INTO t_pom_mgsrcentry VALUES (5002,6101,1001,'MO-1',1101,5101),"
            + "(5002,6102,1002,'MO-2',1201,5101)");
        JSONArray bills = input.getJSONObject("data").getJSONArray("pom_ordermerge");
        bills.add(copy(bills.getJSONObject(0), 5002L, 2));
        input.put("action", JSON.parseObject("{'push':'1487756624004214784','ids':[5001,5002],'save':false}"));
        assertTrue(Runner.run(input).getBooleanValue("success"));
        // Counts component lists whose orderid is neither source. Each must carry its own order's
        // billno and first row id, and exactly two must exist, one per bill.
        int lists = 0;
        for (DynamicObject list : Store.all("pom_mftstock")) {
            if (list.getLong("orderid") != 1001L && list.getLong("orderid") != 1002L) {
                DynamicObject order = BusinessDataServiceHelper.loadSingle(list.get("orderid"), "pom_mftorder");
                assertEquals(order.getString("billno"), list.getString("orderno"));
                assertEquals(order.getDynamicObjectCollection("treeentryentity").get(0).getLong("id"),
                    list.getLong("orderentryid"));
                lists++;
            }
        }
        assertEquals(2, lists);
    }

    @Test
    public void genmantechMakesTheMergedPlanOnlyForProcedureTransactions() throws IOException {
        // Plan generation alone; the plan must reference row 6101.
        JSONObject out = Runner.run(input("ordermerge-genmantech.json"));
        assertTrue(out.toJSONString(), out.getBooleanValue("success"));
        assertPlan(6101L);

        JSONObject input = input("ordermerge-genmantech.json");
        // With isprocedure off, no plan is made, so only the two stored plans remain and
        // fisgentechok reads 0.
        input.getJSONObject("data").getJSONArray("mpdm_transactproduct").getJSONObject(0).put("isprocedure", false);
        assertTrue(Runner.run(input).getBooleanValue("success"));
        assertEquals(2, Store.all("sfc_manftech").size());
        assertEquals("0", sqlValue("select fisgentechok from t_pom_ordermerge where fid = 5001"));

        // a bill without a transaction type after one with process management makes no plan
        input = input("ordermerge-genmantech.json");
        JSONArray bills = input.getJSONObject("data").getJSONArray("pom_ordermerge");
        // The copy without transactiontype follows bill 5001, which has process management. Only
        // 5001 gets a plan, giving three in all.
        JSONObject other = copy(bills.getJSONObject(0), 5002L, 2);
        other.remove("transactiontype");
        bills.add(other);
        input.getJSONObject("action").put("ids", Arrays.asList(5001, 5002));
        out = Runner.run(input);
        assertTrue(out.toJSONString(), out.getBooleanValue("success"));
        assertEquals(3, Store.all("sfc_manftech").size());

        // a main row that no merged order row came from makes no second plan on another row
        input = input("ordermerge-genmantech.json");
        // Main row 5202 shares ipidmerge 5101 but matches no merged order row, so the count stays
        // at three.
        input.getJSONObject("data").getJSONArray("pom_ordermerge").getJSONObject(0).getJSONArray("mergeetentry")
            .add(JSON.parseObject("{'id':5202,'producttypemerge':'C','ipidmerge':5101,'pid':0}"));
        Runner.run(input);
        assertEquals(3, Store.all("sfc_manftech").size());

        // every source plan that fails to merge is reported
        input = input("ordermerge-genmantech.json");
        // With proentryentity removed from both source plans, neither can be merged.
        for (Object plan : input.getJSONObject("data").getJSONArray("sfc_manftech")) {
            ((JSONObject) plan).remove("proentryentity");
        }
        out = Runner.run(input);
        // split with limit -1 keeps trailing empty parts, so three parts means the failure phrase
        // appears exactly twice, once for each source plan.
        assertEquals(3, out.getJSONArray("messages").getString(0).split("没有符合转换规则的源单行", -1).length);
    }
}
