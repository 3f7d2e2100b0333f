/*
 * Saves work centre 30 with resource rows and reads them back as "resource:priority:seq" strings,
 * to check how save reorders and renumbers rows depending on where the save comes from.
 */
package kd.bd.mpdm.opplugin.resourcemanagerment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WorkCenterInfoSaveOpTest {

    private static String savedRows(String option) {
        // The default rows are out of priority order, with priorities 5, 1 and 3.
        return savedRows(option, "{'resource':'R3','priority':5},{'resource':'R1','priority':1},{'resource':'R2','priority':3}");
    }

    private static String savedRows(String option, String entries) {
        // option is pasted in verbatim before records, so it must be empty or end with a comma.
        JSONObject out = Runner.run(JSON.parseObject("{'action':{'operation':'save','entity':'mpdm_workcentre'," + option
            + "'records':[{'id':30,'number':'WC01','entryentity':[" + entries + "]}]}}"));
        assertTrue(out.getBooleanValue("success"));
        StringBuilder rows = new StringBuilder();
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(30L, "mpdm_workcentre").getDynamicObjectCollection("entryentity")) {
            rows.append(row.getString("resource")).append(':').append(row.getInt("priority")).append(':').append(row.getInt("seq")).append(' ');
        }
        return rows.toString().trim();
    }

    @Test
    public void saveOrdersRowsByPriorityAndRenumbersThem() {
        // Rows are sorted by priority (R1 1, R2 3, R3 5), and then both priority and seq are
        // rewritten to 1, 2, 3.
        assertEquals("R1:1:1 R2:2:2 R3:3:3", savedRows(""));
    }

    @Test
    public void saveKeepsRowsWithoutPriorityAfterTheOthers() {
        // R3, the only row with a priority, comes first. R1 and R2 have null priority and keep
        // their relative order after it, then receive 2 and 3.
        assertEquals("R3:1:1 R1:2:2 R2:3:3", savedRows("", "{'resource':'R1','priority':null},{'resource':'R3','priority':1},{'resource':'R2','priority':null}"));
    }

    @Test
    public void saveFromTheListKeepsRowsAsTheyAre() {
        // With modeltypeforwf set to list, the rows keep their order and their priorities 5, 1, 3;
        // only seq is numbered 1 to 3.
        assertEquals("R3:5:1 R1:1:2 R2:3:3", savedRows("'option':{'modeltypeforwf':'list'},"));
    }
}
