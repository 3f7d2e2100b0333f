/*
 * Tests the unbackflush operation on two report entities. Report 300 has row 3001 backflushed
 * (status C) and row 3002 not (status A). Issue bill 700 comes from 300/3001, and bill 701 comes
 * from another report. The tests check that only the linked issue bill is deleted and that row
 * 3001 goes to D. They also check what MdcCheckMftorderService records as closed: a map from
 * report row to order row plus a source code. A selection with no backflushed row is refused and
 * changes nothing.
 */
package kd.bd.mpdm.opplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.stand.im.MdcCheckMftorderService;

public class MftorderRptUnBackFlushOpTest {

    /**
     * entryFields supplies the field naming row 3001's order row, which differs per report entity.
     * pks is passed as a string option listing the selected row ids.
     */
    private static JSONObject input(String reportEntity, String entryFields, String pks) {
        return JSON.parseObject("{'data':{'" + reportEntity + "':[{'id':300,'billno':'RPT-001','billstatus':'C',"
            + "'sumentry':[{'id':3001," + entryFields + ",'backflushstatus':'C'},{'id':3002,'backflushstatus':'A'}]}],"
            + "'im_mdc_mftproorder':[{'id':700,'billno':'BF-001','billstatus':'C','billentry':[{'srcbillid':300,'srcbillentryid':3001}]},"
            + "{'id':701,'billno':'BF-002','billstatus':'C','billentry':[{'srcbillid':301,'srcbillentryid':3999}]}]},"
            + "'action':{'operation':'unbackflush','entity':'" + reportEntity + "','ids':[300],"
            + "'option':{'unBackFlushEntryPks':'" + pks + "'}}}");
    }

    @Before
    public void clear() {
        // Recorded closings are kept in the service between calls, so they are cleared before each
        // test to make closed() show only that test's calls.
        MdcCheckMftorderService.clear();
    }

    @Test
    public void unBackFlushDeletesTheIssueBillAndReopensTheRow() {
        // Both rows are selected, but only 3001 is backflushed, so only it is undone.
        JSONObject out = Runner.run(input("pom_mftorderreport", "'mftentryid':9001", "[3001,3002]"));
        assertTrue(out.getJSONArray("messages").toString(), out.getBooleanValue("success"));
        assertNull(Store.get("im_mdc_mftproorder", 700L));
        assertNotNull(Store.get("im_mdc_mftproorder", 701L));
        assertEquals("D", Store.get("pom_mftorderreport", 300L).getDynamicObjectCollection("sumentry").get(0).getString("backflushstatus"));
        assertEquals("A", Store.get("pom_mftorderreport", 300L).getDynamicObjectCollection("sumentry").get(1).getString("backflushstatus"));
        List<Object[]> closed = MdcCheckMftorderService.closed();
        assertEquals(1, closed.size());
        // Each closed entry holds the map from report row id to order row id at index 0 and a
        // source code at index 1, here "B" for pom_mftorderreport.
        assertEquals(9001L, ((Map<?, ?>)closed.get(0)[0]).get(3001L));
        assertEquals("B", closed.get(0)[1]);
    }

    @Test
    public void processReportRowsGiveTheirOrderEntryAsSourceC() {
        // Here the order row is a reference to pom_mftorder_entry, and its id 9005 is what ends up
        // in the map.
        JSONObject out = Runner.run(input("sfc_processreportbill",
            "'manufactureentryid':{'$ref':'pom_mftorder_entry','id':9005}", "[3001]"));
        assertTrue(out.getBooleanValue("success"));
        assertEquals(9005L, ((Map<?, ?>)MdcCheckMftorderService.closed().get(0)[0]).get(3001L));
        assertEquals("C", MdcCheckMftorderService.closed().get(0)[1]);
    }

    @Test
    public void rowsWithoutBackflushBillAreRefused() {
        // Row 3002 alone has status A, so the operation is refused before anything is deleted or
        // reopened.
        JSONObject out = Runner.run(input("pom_mftorderreport", "'mftentryid':9001", "[3002]"));
        assertFalse(out.getBooleanValue("success"));
        assertEquals("当前所选数据行都未倒冲，不支持反倒冲。", out.getJSONArray("messages").getString(0));
        assertNotNull(Store.get("im_mdc_mftproorder", 700L));
        assertEquals("C", Store.get("pom_mftorderreport", 300L).getDynamicObjectCollection("sumentry").get(0).getString("backflushstatus"));
        assertTrue(MdcCheckMftorderService.closed().isEmpty());
    }
}
