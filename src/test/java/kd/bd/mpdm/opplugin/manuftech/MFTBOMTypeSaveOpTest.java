/*
 * Saves BOM types 20 and 21 in one operation, where only type 20 is referenced by a pdm_mftbom
 * row. A change to type 20's number, purpose or config type must be refused while type 21's change
 * saves.
 */
package kd.bd.mpdm.opplugin.manuftech;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;
import kd.bos.host.Store;

public class MFTBOMTypeSaveOpTest {

    /**
     * Record 20 takes the given values and record 21 always changes to T02-X, C and B. The values
     * are spliced into the JSON text unescaped.
     */
    static JSONObject save(String number, String purpose, String configtype) {
        return Runner.run(JSON.parseObject("{'data':{'mpdm_bomtype':[{'id':20,'number':'T01','purpose':'A','configtype':'A'},"
            + "{'id':21,'number':'T02','purpose':'A','configtype':'A'}],'pdm_mftbom':[{'id':1,'type':{'$ref':'mpdm_bomtype','id':20}}]},"
            + "'action':{'operation':'save','entity':'mpdm_bomtype','records':[{'id':20,'number':'" + number + "','purpose':'" + purpose
            + "','configtype':'" + configtype + "'},{'id':21,'number':'T02-X','purpose':'C','configtype':'B'}]}}"));
    }

    @Test
    public void usedTypeKeepsNumberPurposeAndConfigTypeUnusedOneSaves() {
        String refused = "[\"BOM类型被BOM维护引用，不允许修改BOM类型的编码、用途和配置方式。\"]";
        // Each case changes exactly one of the three guarded fields.
        for (String[] change : new String[][] {{"T01-X", "A", "A"}, {"T01", "C", "A"}, {"T01", "A", "B"}}) {
            JSONObject out = save(change[0], change[1], change[2]);
            assertEquals(refused, out.getString("messages"));
            assertEquals("[21]", out.getString("successIds"));
            // Type 20 keeps its stored number while type 21's change is saved in the same run.
            assertEquals("T01", Store.get("mpdm_bomtype", 20L).getString("number"));
            assertEquals("T02-X", Store.get("mpdm_bomtype", 21L).getString("number"));
        }
        // With unchanged values on type 20, both records succeed.
        assertEquals("[20,21]", save("T01", "A", "A").getString("successIds"));
    }
}
