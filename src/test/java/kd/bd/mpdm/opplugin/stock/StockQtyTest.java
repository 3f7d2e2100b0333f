package kd.bd.mpdm.opplugin.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Runner;
import kd.bos.host.Store;

/** Component list quantity refresh, and the usage and quantity rules the list jobs rest on. */
public class StockQtyTest {

    @Test
    public void refreshSumsAuditedIssueReturnAndFeedBillsIntoEachRow() {
        JSONObject input = StockInputs.base();
        input.getJSONObject("data").put("bos_billtype", JSON.parseArray("[{\"id\":1,\"billformid\":\"im_mdc_mftproorder\"},"
            + "{\"id\":2,\"billformid\":\"im_mdc_mftreturnorder\"},{\"id\":3,\"billformid\":\"im_mdc_mftfeedorder\"}]"));
        input.getJSONObject("data").put("im_mdc_mftproorder", JSON.parseArray("["
            + bill(11, 1, "C", "6.0", 801) + "," + bill(12, 1, "C", "2.0", 801) + "," + bill(13, 1, "A", "1.0", 801) + ","
            + bill(14, 2, "C", "1.5", 801) + "," + bill(15, 3, "C", "0.5", 801) + "," + bill(16, 2, "A", "9.0", 801) + "]"));
        input.put("action", StockInputs.operation("updateqty", 800));
        JSONObject out = Runner.run(input);
        assertTrue(out.getBooleanValue("success"));
        DynamicObject row = Store.load("pom_mftstock", 800L).getDynamicObjectCollection("stockentry").get(0);
        assertEquals(0, new BigDecimal("8").compareTo(row.getBigDecimal("actissueqty")));
        assertEquals(0, new BigDecimal("9").compareTo(row.getBigDecimal("outqty")));
        assertEquals(0, new BigDecimal("1.5").compareTo(row.getBigDecimal("rejectedqty")));
        assertEquals(0, new BigDecimal("0.5").compareTo(row.getBigDecimal("feedingqty")));
        // 10 + 1.5 - 8 - 0.5
        assertEquals(0, new BigDecimal("3").compareTo(row.getBigDecimal("cansendqty")));
        assertEquals(0, new BigDecimal("3").compareTo(row.getBigDecimal("unissueqty")));
        // used 10 x 2 / 10, in process 8 + 0.5 - 1.5 - 2
        assertEquals(0, new BigDecimal("2").compareTo(row.getBigDecimal("useqty")));
        assertEquals(0, new BigDecimal("5").compareTo(row.getBigDecimal("wipqty")));
    }

    private static String bill(long id, long type, String status, String qty, long stockEntryId) {
        return "{\"id\":" + id + ",\"billstatus\":\"" + status + "\",\"billtype\":{\"$ref\":\"bos_billtype\",\"id\":" + type
            + "},\"billentry\":[{\"baseqty\":" + qty + ",\"mainbillentryid\":" + stockEntryId + "}]}";
    }

    @Test
    public void usageAndDemandFollowQtyTypeAndWastageFormula() {
        DynamicObject bomEntry = row("pdm_mftbom");
        bomEntry.set("entryqtytype", "A");
        bomEntry.set("entryqtynumerator", new BigDecimal("3"));
        bomEntry.set("entryqtydenominator", new BigDecimal("2"));
        DynamicObject orderEntry = row("pom_mftorder");
        orderEntry.set("baseqty", new BigDecimal("4"));
        DynamicObject stockEntry = row("pom_mftstock");
        assertEquals(0, new BigDecimal("6").compareTo(MPDMMftGenStocksUtils.getStandQty(bomEntry, orderEntry, stockEntry)));
        bomEntry.set("entryqtytype", "B");
        assertEquals(0, new BigDecimal("1.5").compareTo(MPDMMftGenStocksUtils.getStandQty(bomEntry, orderEntry, stockEntry)));

        stockEntry.set("standqty", new BigDecimal("9"));
        stockEntry.set("scraprate", new BigDecimal("10"));
        stockEntry.set("fixscrap", new BigDecimal("1"));
        assertEquals(0, new BigDecimal("9").compareTo(MPDMMftGenStocksUtils.getDemandQty(bomEntry, false, stockEntry, "B")));
        assertEquals(0, new BigDecimal("9").compareTo(MPDMMftGenStocksUtils.getDemandQty(bomEntry, true, stockEntry, "")));
        assertEquals(0, new BigDecimal("10.9").compareTo(MPDMMftGenStocksUtils.getDemandQty(bomEntry, true, stockEntry, "B")));
        assertEquals(0, new BigDecimal("11").compareTo(MPDMMftGenStocksUtils.getDemandQty(bomEntry, true, stockEntry, "A")));
    }

    @Test
    public void canSendIsNeverNegativeWhileUnissuedMayBe() {
        DynamicObject stockEntry = row("pom_mftstock");
        stockEntry.set("demandqty", new BigDecimal("5"));
        stockEntry.set("extraratioqty", new BigDecimal("6"));
        stockEntry.set("actissueqty", new BigDecimal("7"));
        stockEntry.set("rejectedqty", new BigDecimal("1"));
        assertEquals(0, BigDecimal.ZERO.compareTo(MPDMMftGenStocksUtils.aculCanSendQty(stockEntry)));
        assertEquals(0, new BigDecimal("-1").compareTo(MPDMMftGenStocksUtils.aculUnSendQty(stockEntry)));
        stockEntry.set("useqty", new BigDecimal("7"));
        assertEquals(0, BigDecimal.ZERO.compareTo(MPDMMftGenStocksUtils.aculWIPQty(stockEntry)));
        stockEntry.set("iscannegative", true);
        assertEquals(0, new BigDecimal("-1").compareTo(MPDMMftGenStocksUtils.aculWIPQty(stockEntry)));
    }

    private static DynamicObject row(String entity) {
        DynamicObjectCollection rows = new DynamicObject(EntityMetadataCache.getDataEntityType(entity))
            .getDynamicObjectCollection("entry");
        return rows.addNew();
    }
}
