/*
 * Tests the updateqty refresh of component list 800. Bill types map to issue, return and feed
 * forms. Each bill row points at a list row through mainbillentryid, and only bills with status C
 * are counted into that row's totals. The derived send, unissued, used and in-process quantities
 * are then checked on three rows.
 */
package kd.bd.mpdm.opplugin.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;

/** Component list quantity refresh. */
public class StockQtyTest {

    @Test
    public void refreshSumsAuditedIssueReturnAndFeedBillsIntoEachRow() {
        JSONObject input = StockInputs.base();
        // Bill types 1, 2 and 3 tie each bill to the issue, return or feed form, which decides
        // which total it adds to.
        input.getJSONObject("data").put("bos_billtype", JSON.parseArray("[{\"id\":1,\"billformid\":\"im_mdc_mftproorder\"},"
            + "{\"id\":2,\"billformid\":\"im_mdc_mftreturnorder\"},{\"id\":3,\"billformid\":\"im_mdc_mftfeedorder\"}]"));
        // For row 801: audited issues 6 and 2 give 8 (bill 13 has status A), audited return 1.5,
        // and audited feed 0.5, while return 16 is unaudited. Bill 17 issues 4 to row 802.
        input.getJSONObject("data").put("im_mdc_mftproorder", JSON.parseArray("["
            + bill(11, 1, "C", "6.0", 801) + "," + bill(12, 1, "C", "2.0", 801) + "," + bill(13, 1, "A", "1.0", 801) + ","
            + bill(14, 2, "C", "1.5", 801) + "," + bill(15, 3, "C", "0.5", 801) + "," + bill(16, 2, "A", "9.0", 801) + ","
            + bill(17, 1, "C", "4.0", 802) + "]"));
        input.put("action", StockInputs.operation("updateqty", 800));
        JSONObject out = Runner.run(input);
        assertTrue(out.getBooleanValue("success"));
        DynamicObject row = Store.load("pom_mftstock", 800L).getDynamicObjectCollection("stockentry").get(0);
        // compareTo is used so that a stored scale such as 8.00 still equals 8.
        assertEquals(0, new BigDecimal("8").compareTo(row.getBigDecimal("actissueqty")));
        assertEquals(0, new BigDecimal("9").compareTo(row.getBigDecimal("outqty")));
        assertEquals(0, new BigDecimal("1.5").compareTo(row.getBigDecimal("rejectedqty")));
        assertEquals(0, new BigDecimal("0.5").compareTo(row.getBigDecimal("feedingqty")));
        // 10 + 1.5 - 8 - 0.5
        assertEquals(0, new BigDecimal("3").compareTo(row.getBigDecimal("cansendqty")));
        // Unissued equals the sendable quantity here, 3.
        assertEquals(0, new BigDecimal("3").compareTo(row.getBigDecimal("unissueqty")));
        // used 10 x 2 / 10, in process 8 + 0.5 - 1.5 - 2
        assertEquals(0, new BigDecimal("2").compareTo(row.getBigDecimal("useqty")));
        assertEquals(0, new BigDecimal("5").compareTo(row.getBigDecimal("wipqty")));
        // issued 4 over a demand of 3: nothing left to send, -1 unissued
        row = Store.load("pom_mftstock", 800L).getDynamicObjectCollection("stockentry").get(1);
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("cansendqty")));
        assertEquals(0, new BigDecimal("-1").compareTo(row.getBigDecimal("unissueqty")));
        // nothing issued, 0.2 used: in process is not negative
        row = Store.load("pom_mftstock", 800L).getDynamicObjectCollection("stockentry").get(2);
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("wipqty")));
    }

    /**
     * Builds a bill with one entry. The quantity goes in as an unquoted JSON number, and
     * mainbillentryid names the list row it counts toward.
     */
    private static String bill(long id, long type, String status, String qty, long stockEntryId) {
        return "{\"id\":" + id + ",\"billstatus\":\"" + status + "\",\"billtype\":{\"$ref\":\"bos_billtype\",\"id\":" + type
            + "},\"billentry\":[{\"baseqty\":" + qty + ",\"mainbillentryid\":" + stockEntryId + "}]}";
    }
}
