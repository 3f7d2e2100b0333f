/*
 * Tests the split operation and the close-time, transmit-time and book-date changes on
 * pom_mftorder. Inputs are built from MftOrderTestData helpers and run through its run method, and
 * each test checks the returned success flag and messages. Tests that change times or dates also
 * reload order 1 from Store and read its two entry rows. modTime builds an order whose first row
 * alone has an inward org and an earlier begin book date, and it always selects only row 1001, so
 * the second row shows which rows were left untouched.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import static kd.bd.mpdm.opplugin.manufacturemodel.MftOrderTestData.input;
import static kd.bd.mpdm.opplugin.manufacturemodel.MftOrderTestData.messages;
import static kd.bd.mpdm.opplugin.manufacturemodel.MftOrderTestData.order;
import static kd.bd.mpdm.opplugin.manufacturemodel.MftOrderTestData.row;
import static kd.bd.mpdm.opplugin.manufacturemodel.MftOrderTestData.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrderSplitModTimeTest {

    /**
     * The rows text is spliced verbatim into the billSelectRowList string, so it must be array
     * text such as "[1001]". The ids list names orders 1 and 2 even when only order 1 is in the
     * data.
     */
    private static String split(String rows) {
        return "{'operation':'split','entity':'pom_mftorder','ids':[1,2],'option':{'billSelectRowList':'" + rows + "'}}";
    }

    @Test
    public void splitChecksOrgsStatusesAndQuantity() {
        String order1 = order(1, "C", 51, row(1001, 21, "CAA"), row(1002, 22, "CCA"));
        JSONObject out = run(input("{'pom_mftorder':[" + order1 + "]}"), split("[1001]"));
        assertTrue(messages(out), out.getBooleanValue("success"));

        // The replace turns the first "'id':100}" reference in order 2 into 200. The last expected
        // message reports this as a production org that differs from order 1's.
        String order2 = order(2, "B", 51, row(2001, 21, "CAB")).replace("'id':100}", "'id':200}");
        // The existing audited split order already takes 10 of row 1001's quantity, which the
        // first expected message reports as nothing left to split.
        out = run(input("{'pom_mftorder':[" + order1 + "," + order2 + "],'pom_xmftorder':[{'billstatus':'C',"
            + "'treeentryentity':[{'srcbillentryid':1001,'baseqty':10.0}]}]}"), split("[1001,1002,2001]"));
        assertFalse(out.getBooleanValue("success"));
        // messages(out) is normalised by putting a space after every comma that starts a new
        // element, so the expected text can be written with ", " separators. The five messages
        // must arrive in exactly this order.
        assertEquals("[\"工单MO-1第1行分录没有可拆分工单的数量。\", "
            + "\"第2行分录不满足业务状态为正常，任务状态为未开工、开工，不能拆分。\", "
            + "\"工单MO-2未审核，不能拆分。\", \"第1行分录不满足业务状态为正常，任务状态为未开工、开工，不能拆分。\", "
            + "\"不支持不同生产组织的工单分录进行拆分。\"]", messages(out).replace(",\"", ", \""));
    }

    private static JSONObject modTime(String op, String date, String params, String data) {
        // Row 1001 gets an inward department org 200 and a begin book date of 2026-11-20, both
        // inserted before its qty key. Row 1002 keeps the default fields.
        JSONObject in = input("{'mpdm_transactproduct':[{'id':52,'transmitbeginwork':true}],'pom_mftorder':["
            + order(1, "C", 52, row(1001, 21, "CBC").replace("'qty'", "'inwardept':{'$ref':'bos_org','id':200},"
                + "'beginbookdate':'2026-11-20','qty'"), row(1002, 21, "CBC")) + "]" + data + "}");
        in.put("params", JSONObject.parseObject(params));
        return run(in, "{'operation':'" + op + "','entity':'pom_mftorder','ids':[1],"
            + "'option':{'toBeModEntrysIds':'[\"1001\"]','modCloseTimeOp':'" + date + "'}}");
    }

    private static String field(String name) {
        // The row values are joined as "row1|row2". An assertion of at + "|" means row 1 took the
        // new value and row 2 stayed empty.
        DynamicObject row = Store.load("pom_mftorder", 1L).getDynamicObjectCollection("treeentryentity").get(0);
        return row.getString(name) + "|" + Store.load("pom_mftorder", 1L).getDynamicObjectCollection("treeentryentity")
            .get(1).getString(name);
    }

    @Test
    public void timeChangesWriteTheSelectedRows() {
        String at = "2026-12-01 10:00:00";
        // Each case lists the operation, the time field it writes and the book-date field it also
        // fills. With empty params, both fields are expected to equal the entered time.
        String[][] cases = {{"modclosetimeop", "closetime", "closebookdate"},
            {"modtransmittimeop", "transmittime", "beginbookdate"}, {"modbeginbookdateop", "beginbookdate", "beginbookdate"},
            {"modclosebookdateop", "closebookdate", "closebookdate"}};
        for (String[] c : cases) {
            JSONObject out = modTime(c[0], at, "{}", "");
            assertTrue(messages(out), out.getBooleanValue("success"));
            assertEquals(c[0], at + "|", field(c[1]));
            assertEquals(c[0], at + "|", field(c[2]));
        }
        // A slash-separated date fails conversion, so the operation stops with a single message
        // and neither row gets a close time.
        JSONObject out = modTime("modclosetimeop", "2026/12/01", "{}", "");
        assertEquals("[\"生产工单修改关闭时间/下达时间数据转换异常，操作终止。\"]", messages(out));
        assertEquals("|", field("closetime"));
    }

    @Test
    public void bookDatesFollowTheOrgClosing() {
        // Org 100 is closed through 2026-12-04 and org 200 through 2026-12-05.
        String closed = ",'im_closeaccount':[{'org':{'$ref':'bos_org','id':100},'closedate':'2026-12-04'},"
            + "{'org':{'$ref':'bos_org','id':200},'closedate':'2026-12-05'}]";
        String params = "{'pom.bookdateequalsbizdate':false}";
        JSONObject out = modTime("modclosetimeop", "2026-12-01 10:00:00", params, closed);
        assertTrue(messages(out), out.getBooleanValue("success"));
        assertEquals("2026-12-01 10:00:00|", field("closetime"));
        // Row 1 uses org 200, so a close time of 12-01 falls in a closed period and the book date
        // moves to the day after that org's closing: 12-05 plus one day gives 2026-12-06 00:00:00.
        assertEquals("2026-12-06 00:00:00|", field("closebookdate"));
        // the old begin book date lies in a closed period: it stays
        out = modTime("modtransmittimeop", "2026-12-08 10:00:00", params, closed);
        // Because the transact product has transmitbeginwork set, the transmit time is also
        // written as startworktime.
        assertEquals("2026-12-08 10:00:00|", field("startworktime"));
        assertEquals("2026-11-20 00:00:00|", field("beginbookdate"));
        // A close book date of 12-03 lies within the closed period of row 1's org, so the change
        // is refused.
        out = modTime("modclosebookdateop", "2026-12-03 00:00:00", params, closed);
        assertEquals("[\"第[1]行分录的账期落在组织已关账的期间，不能修改。\"]", messages(out));
    }
}
