/*
 * Runs audit, unaudit and delete on production orders (pom_mftorder, and om_mftorder for
 * subcontracting) built with MftOrderTestData. It checks the order, its rows, and the component
 * lists (pom_mftstock) and process plans (sfc_manftech) tied to it by orderid and
 * manufactureorderid. The flags of transaction type 52 decide whether the audit also audits the
 * lists and the plans. Following bills are declared as botp_link rows or as rows of a table
 * created through the input's sql, and the refusal cases compare the first returned message.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import static kd.bd.mpdm.opplugin.manufacturemodel.MftOrderTestData.input;
import static kd.bd.mpdm.opplugin.manufacturemodel.MftOrderTestData.messages;
import static kd.bd.mpdm.opplugin.manufacturemodel.MftOrderTestData.order;
import static kd.bd.mpdm.opplugin.manufacturemodel.MftOrderTestData.row;
import static kd.bd.mpdm.opplugin.manufacturemodel.MftOrderTestData.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrderAuditUnauditDeleteTest {

    /** Transaction type 52: audit component lists and process plans (flags as given). */
    private static String type52(boolean lists, boolean plans) {
        // The booleans are spliced in as JSON literals. audittransmit is fixed to false, and the
        // transmit test swaps it with a string replace, so that exact text must stay.
        return "'mpdm_transactproduct':[{'id':52,'stockmaterials':'A','isauditstock':" + lists + ",'isaudittechnis':"
            + plans + ",'audittransmit':false}]";
    }

    /**
     * Holds two component lists for order 1, list 301 at status A on row 1001 and list 302 at B on
     * row 1002, plus process plan 401 at A tied to row 1001.
     */
    private static final String LISTS_AND_PLAN = "'pom_mftstock':[{'id':301,'billstatus':'A','orderid':1,'orderentryid':1001,'transactiontypeid':{'$ref':'mpdm_transactproduct','id':52}},"
        + "{'id':302,'billstatus':'B','orderid':1,'orderentryid':1002,'transactiontypeid':{'$ref':'mpdm_transactproduct','id':52}}],'sfc_manftech':[{'id':401,'billstatus':'A',"
        + "'manufactureorderid':1,'mftentryseq':{'$ref':'pom_mftorder_f7','id':1001}}]";

    @Test
    public void auditConfirmsThePlanAndAuditsTheComponentLists() {
        // Type 52 here audits the lists but not the plans, and the option names the list and plan
        // entities to use.
        JSONObject out = run(input("{" + type52(true, false) + "," + LISTS_AND_PLAN + ",'pom_mftorder':["
            + order(1, "B", 52, row(1001, 21, "AAA"), row(1002, 22, "AAA")) + "]}"),
            "{'operation':'audit','entity':'pom_mftorder','ids':[1],"
                + "'option':{'manustock':'pom_mftstock','manuftech':'sfc_manftech'}}");
        assertTrue(messages(out), out.getBooleanValue("success"));
        DynamicObject order = BusinessDataServiceHelper.loadSingle(1L, "pom_mftorder");
        assertEquals("C", order.getString("billstatus"));
        for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
            // Each row's plan status moves from A to B and gets a confirm time.
            assertEquals("B", entry.getString("planstatus"));
            assertNotNull(entry.getDate("plansuretime"));
        }
        // Both lists reach C from their earlier A and B. The plan stays at A because plan auditing
        // is off.
        assertEquals("C", Store.get("pom_mftstock", 301L).getString("billstatus"));
        assertEquals("C", Store.get("pom_mftstock", 302L).getString("billstatus"));
        assertEquals("A", Store.get("sfc_manftech", 401L).getString("billstatus"));
    }

    @Test
    public void auditTransmitsTheOrderWhenItsTypeSaysSo() {
        // Only the transmit flag is on, so the row moves past plan confirm to plan status C and
        // gets a transmit time.
        JSONObject out = run(input("{" + type52(false, false).replace("'audittransmit':false", "'audittransmit':true")
            + ",'pom_mftorder':[" + order(1, "B", 52, row(1001, 21, "AAA")) + "]}"), "{'operation':'audit','entity':'pom_mftorder','ids':[1]}");
        assertTrue(messages(out), out.getBooleanValue("success"));
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(1L, "pom_mftorder").getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals("C", entry.getString("planstatus"));
        assertNotNull(entry.getDate("transmittime"));
    }

    @Test
    public void aProcessPlanThatFailsItsAuditTakesTheOrderOut() {
        // With plan auditing on, plan 401 fails its own audit and the error is reported for row 1.
        // The whole order audit is then undone: the order stays at B, successIds is empty and the
        // plan stays at A.
        JSONObject out = run(input("{" + type52(false, true) + "," + LISTS_AND_PLAN + ",'pom_mftorder':["
            + order(1, "B", 52, row(1001, 21, "AAA"), row(1002, 22, "AAA")) + "]}"),
            "{'operation':'audit','entity':'pom_mftorder','ids':[1]}");
        assertFalse(out.getBooleanValue("success"));
        assertEquals("工单编号MO-1的第1行分录工序计划自动审核失败:“生产组织”不能为空。", out.getJSONArray("messages").getString(0));
        assertTrue(out.getJSONArray("successIds").isEmpty());
        assertEquals("B", Store.get("pom_mftorder", 1L).getString("billstatus"));
        assertEquals("A", Store.get("sfc_manftech", 401L).getString("billstatus"));
    }

    @Test
    public void auditOfAnOrderWithoutTransactionTypeConfirmsItsPlan() {
        // The transaction type reference is cut out of the order text. The audit still confirms
        // the plan, setting the order to C and the row's plan status to B.
        JSONObject out = run(input("{'pom_mftorder':[" + order(1, "B", 52, row(1001, 21, "AAA")).replace(
            "'transactiontype':{'$ref':'mpdm_transactproduct','id':52},", "") + "]}"),
            "{'operation':'audit','entity':'pom_mftorder','ids':[1]}");
        assertTrue(messages(out), out.getBooleanValue("success"));
        DynamicObject order = Store.get("pom_mftorder", 1L);
        assertEquals("C", order.getString("billstatus"));
        assertEquals("B", order.getDynamicObjectCollection("treeentryentity").get(0).getString("planstatus"));
    }

    /**
     * Builds order 1 at status C with the given rows and extra data, creates the downstream entry
     * table t_pom_xmanustockentry_b, then runs unaudit. The sql argument is appended as raw text,
     * so it must be empty or start with a comma.
     */
    private static JSONObject unaudit(String data, String sql, String... rows) {
        JSONObject in = input("{" + data + ",'pom_mftorder':[" + order(1, "C", 52, rows) + "]}");
        in.put("sql", JSONArray.parseArray("['CREATE TABLE t_pom_xmanustockentry_b(fstockid BIGINT)'" + sql + "]"));
        return run(in, "{'operation':'unaudit','entity':'pom_mftorder','ids':[1]}");
    }

    @Test
    public void unauditChecksRowsAndFollowingBills() {
        String lists = type52(true, true) + "," + LISTS_AND_PLAN;
        // A row at plan status B (BAA) and a row at A both pass, and the order returns to A.
        JSONObject out = unaudit(lists, "", row(1001, 21, "BAA"), row(1002, 22, "AAA"));
        assertTrue(messages(out), out.getBooleanValue("success"));
        assertEquals("A", Store.get("pom_mftorder", 1L).getString("billstatus"));

        // Each case holds the extra data, the extra sql, the single row's plan status and the
        // expected first message. In order, the cases are: a row at plan status C; an entry row
        // for list 302 in the downstream table; a botp_link from list 301 to bill 303; a botp_link
        // from the order to an im_mdc_mftmanuinbill bill; list 302 at B; and plan 401 set to B.
        String[][] cases = {
            {lists, "", "C", "第[1]行分录不是计划确认或计划状态。"},
            {lists, ",'INSERT INTO t_pom_xmanustockentry_b VALUES (302)'", "B", "对应的组件清单已生成下游单据，不允许反审核。"},
            {lists + ",'im_mdc_mftproorder':[{'id':303}],'botp_link':[{'sentity':'pom_mftstock','sbillid':301,"
                + "'tentity':'im_mdc_mftproorder','tbillid':303}]", "", "B", "对应的组件清单已生成下游单据，不允许反审核。"},
            {lists + ",'im_mdc_mftmanuinbill':[{'id':501}],'botp_link':[{'sentity':'pom_mftorder','sbillid':1,"
                + "'tentity':'im_mdc_mftmanuinbill','tbillid':501}]", "", "B", "存在下游单据，不能反审核。"},
            {type52(false, true) + "," + LISTS_AND_PLAN, "", "B", "对应的生产组件清单存在非暂存状态，生产工单反审核失败。"},
            {type52(true, false) + "," + LISTS_AND_PLAN.replace("'billstatus':'A','manu", "'billstatus':'B','manu"), "",
                "B", "对应的工序计划存在非暂存状态，生产工单反审核失败。"}};
        for (String[] c : cases) {
            // Every case uses the single row 1001, whose plan status is taken from c[2].
            out = unaudit(c[0], c[1], row(1001, 21, c[2] + "AA"));
            assertFalse(c[3], out.getBooleanValue("success"));
            assertEquals(c[3], out.getJSONArray("messages").getString(0));
        }
    }

    @Test
    public void unauditOfASubcontractOrderChecksItsComponentListsFollowingBills() {
        // The subcontract order uses the om_ entities and its own downstream table
        // t_om_xmftstockentry_a. List 301 is linked to bill 303, which refuses the unaudit.
        JSONObject in = input("{" + type52(true, true) + ",'om_mftorder':[" + order(1, "C", 52, row(1001, 21, "BAA"))
            + "],'om_mftstock':[{'id':301,'billstatus':'C','orderid':1}],'im_mdc_mftproorder':[{'id':303}],'botp_link':"
            + "[{'sentity':'om_mftstock','sbillid':301,'tentity':'im_mdc_mftproorder','tbillid':303}]}");
        in.put("sql", JSONArray.parseArray("['CREATE TABLE t_om_xmftstockentry_a(fstockid BIGINT)']"));
        JSONObject out = run(in, "{'operation':'unaudit','entity':'om_mftorder','ids':[1]}");
        assertEquals("[\"对应的组件清单已生成下游单据，不允许反审核。\"]", messages(out));
    }

    @Test
    public void deleteChecksFollowingBillsAndProcessPlans() {
        // Order 2 is a child of order 1 through parentorderid and is also linked as its following
        // bill.
        String data = type52(true, true) + ",'pom_mftorder':[" + order(1, "A", 52, row(1001, 21, "AAA")) + ","
            + order(2, "A", 52, row(2001, 21, "AAA")).replace("'billstatus'", "'parentorderid':1,'billstatus'")
            + "],'botp_link':[{'sentity':'pom_mftorder','sbillid':1,'tentity':'pom_mftorder','tbillid':2}]";
        // the only following bill is a child order: the delete goes on
        JSONObject out = run(input("{" + data + "}"), "{'operation':'delete','entity':'pom_mftorder','ids':[1]}");
        assertTrue(messages(out), out.getBooleanValue("success"));
        assertNull(Store.get("pom_mftorder", 1L));

        // input() appends this botp_link to the existing one, so order 1 now also has an
        // im_mdc_mftmanuinbill bill following it, which refuses the delete.
        out = run(input("{" + data + ",'im_mdc_mftmanuinbill':[{'id':501}],'botp_link':[{'sentity':'pom_mftorder',"
            + "'sbillid':1,'tentity':'im_mdc_mftmanuinbill','tbillid':501}]}"),
            "{'operation':'delete','entity':'pom_mftorder','ids':[1]}");
        assertEquals("[\"存在下游单据，不能删除。\"]", messages(out));

        // A process plan at B for order 1 refuses the delete, and the order stays stored.
        out = run(input("{" + data + ",'sfc_manftech':[{'id':401,'billstatus':'B','manufactureorderid':1}]}"),
            "{'operation':'delete','entity':'pom_mftorder','ids':[1]}");
        assertEquals("[\"对应的工序计划存在非暂存状态,生产工单删除失败。\"]", messages(out));
        assertNotNull(Store.get("pom_mftorder", 1L));
    }
}
