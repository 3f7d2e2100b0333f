/*
 * Checks the save rules of BOMs and engineering change BOMs through Runner. The cases are required
 * fields, the default control strategy, and duplicates under both the default and an org control
 * strategy. They also cover the main BOM an alternate needs and the initial-version duplicate
 * check of change BOMs. Each save seeds one org, two materials, a replace number and a BOM type,
 * plus a stored BOM-1.
 */
package kd.bd.mpdm.opplugin.bomtemplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Runner;
import kd.bos.host.Store;

public class BOMSaveValidatorTest {

    static final String DATA = "'bos_org':[{'id':100,'number':'100','name':'总部'}],"
        + "'bd_material':[{'id':5,'number':'MAT-P'},{'id':6,'number':'MAT-C'}],"
        + "'pdm_replaceno':[{'id':30,'number':'R1'}],"
        + "'mpdm_bomtype':[{'id':20,'number':'T01','purpose':'A'}]";
    static final String ORG = "'createorg':{'$ref':'bos_org','id':100},";
    static final String TYPE = "'type':{'$ref':'mpdm_bomtype','id':20},";

    static String mat(long id) {
        return "'material':{'$ref':'bd_material','id':" + id + "},";
    }

    /**
     * BOMSubmitValidatorTest also calls this, so changing it affects both classes.
     */
    static JSONObject run(String input) {
        return Runner.run(JSON.parseObject(input, Feature.OrderedField));
    }

    /** Saves the records on the entity, with BOM-1 (org 100, material 5, type 20) stored. */
    static JSONObject save(String entity, String extra, String... records) {
        // extra goes between the data and the action, so a non-empty one must end with a comma, as
        // the sql fragment does.
        return run("{'data':{" + DATA + ",'" + entity + "':[{'id':1,'number':'BOM-1'," + ORG + mat(5) + TYPE + "}]}," + extra
            + "'action':{'operation':'save','entity':'" + entity + "','records':[" + String.join(",", records) + "]}}");
    }

    @Test
    public void goodBomIsStoredWithItsControlStrategy() {
        JSONObject out = save("pdm_mftbom", "", "{'id':2,'number':'BOM-2'," + ORG + mat(6) + TYPE + "}");
        assertTrue(out.getString("messages"), out.getBooleanValue("success"));
        // No bos_ctrlstrategy row is seeded, yet the stored strategy is 5.
        assertEquals("5", Store.get("pdm_mftbom", 2L).getString("ctrlstrategy"));
    }

    @Test
    public void missingOrgMaterialOrTypeEachGiveTheirMessage() {
        // Records A, B and C each lack one of org, material and type, and the messages follow
        // record order.
        JSONObject out = save("pdm_mftbom", "", "{'number':'A'," + mat(6) + TYPE + "}", "{'number':'B'," + ORG + TYPE + "}",
            "{'number':'C'," + ORG + mat(6) + "}");
        assertEquals("[\"请填写“创建组织”。\",\"请填写“产品编码”。\",\"请填写“BOM类型”。\"]", out.getString("messages"));
        assertTrue(out.getJSONArray("successIds").isEmpty());
    }

    @Test
    public void sameOrgMaterialTypeAndVersionIsADuplicate() {
        // BOM-2 has the same org, material and type as BOM-1, and neither has a version or replace
        // number, so it counts as a duplicate.
        JSONObject out = save("pdm_mftbom", "", "{'number':'BOM-2'," + ORG + mat(5) + TYPE + "}");
        assertFalse(out.getBooleanValue("success"));
        assertEquals("在使用组织[总部]下存在“产品编码”、“BOM类型”、“版本号”、“替代号”、“辅助属性”相同的BOM数据[BOM-1(总部)]，请至少修改一项。",
            out.getJSONArray("messages").getString(0));
    }

    @Test
    public void underAnOrgControlStrategyOnlyTheOrgsOwnBomsAreDuplicates() {
        // Adds org 200 and strategy 2 for pdm_mftbom. BOM-2 in org 200 passes, while BOM-3 in org
        // 100 clashes with BOM-1.
        String data = DATA.replace("'name':'总部'}", "'name':'总部'},{'id':200,'name':'分厂'}")
            + ",'bos_ctrlstrategy':[{'entity':'pdm_mftbom','ctrlstrategy':'2'}],'pdm_mftbom':[{'id':1,'number':'BOM-1'," + ORG + mat(5) + TYPE + "}]";
        JSONObject out = run("{'data':{" + data + "},'action':{'operation':'save','entity':'pdm_mftbom','records':["
            + "{'id':2,'number':'BOM-2','createorg':{'$ref':'bos_org','id':200}," + mat(5) + TYPE + "},{'id':3,'number':'BOM-3'," + ORG + mat(5) + TYPE + "}]}}");
        assertEquals("[2]", out.getString("successIds"));
        assertEquals("2", Store.get("pdm_mftbom", 2L).getString("ctrlstrategy"));
    }

    @Test
    public void alternateBomNeedsItsMainBom() {
        // alt also closes the record. ALT on material 6 has no main BOM and fails; ALT5 on
        // material 5 has BOM-1 and saves.
        String alt = "'replaceno':{'$ref':'pdm_replaceno','id':30}}";
        JSONObject out = save("pdm_mftbom", "", "{'number':'ALT'," + ORG + mat(6) + TYPE + alt, "{'number':'ALT5'," + ORG + mat(5) + TYPE + alt);
        assertEquals("[\"不存在相同\\\"创建组织\\\"、\\\"产品编码\\\"、\\\"BOM类型\\\"、\\\"版本号\\\"、\\\"辅助属性\\\"相同的BOM数据，请至少修改一项。\"]",
            out.getString("messages"));
        assertEquals(1, out.getJSONArray("successIds").size());
    }

    @Test
    public void ecoBomIsCheckedForDuplicatesOnlyWhenItsEntriesAreAnInitialVersion() {
        // The SQL seeds the change BOM entry table: ECO-2's row holds D and ECO-3's holds A. Only
        // ECO-2 is rejected as a duplicate of BOM-1, so the check applies to the D row alone.
        String sql = "'sql':['CREATE TABLE t_pdm_bomecopentry(fentryid BIGINT, fecobomid BIGINT, fentryversioncontrol VARCHAR(1))',"
            + "'INSERT INTO t_pdm_bomecopentry VALUES (1, 2, \\'D\\'), (2, 3, \\'A\\')'],";
        JSONObject out = save("pdm_ecobom", sql, "{'id':2,'number':'ECO-2'," + ORG + mat(5) + TYPE + "}",
            "{'id':3,'number':'ECO-3'," + ORG + mat(5) + TYPE + "}");
        assertEquals("[3]", out.getString("successIds"));
        assertTrue(out.getJSONArray("messages").getString(0).startsWith("工程变更单为初始版本时,在使用组织[总部]下存在"));
    }
}
