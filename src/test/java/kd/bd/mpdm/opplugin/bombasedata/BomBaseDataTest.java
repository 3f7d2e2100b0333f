/*
 * Feeds JSON inputs of seed data, acting user and actions to Runner, then checks the Store or the
 * returned messages, success ids and form. It covers enable, disable, audit and unaudit stamping
 * on BOM expand configurations, the submit rules of replace plans, and the repconfig list action.
 * main, rep and plan build replace plan fragments in single-quoted JSON, so each plan reads as its
 * main rows and its replacement rows.
 */
package kd.bd.mpdm.opplugin.bombasedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;

/** BOM expand configuration stamping, replace plan submit check, replace configuration list operation. */
public class BomBaseDataTest {

    /**
     * OrderedField keeps keys in written order, so seed data and actions reach Runner as listed.
     */
    static JSONObject run(String input) {
        return Runner.run(JSON.parseObject(input, Feature.OrderedField));
    }

    @Test
    public void expandConfigStampsUserAndTimeOnEnableDisableAuditUnaudit() {
        // The prefix stops inside the action array; each run appends its actions and closes the
        // JSON. User 1001 is the operator whose id the stamps must carry.
        String data = "{'user':1001,'data':{'bos_user':[{'id':1001,'name':'张三'}],'mpdm_bomexpandconfig':[{'id':1,'number':'E1'}]},'action':[";
        run(data + "{'operation':'enable','entity':'mpdm_bomexpandconfig','ids':[1]},{'operation':'audit','entity':'mpdm_bomexpandconfig','ids':[1]}]}");
        DynamicObject c = Store.get("mpdm_bomexpandconfig", 1L);
        assertEquals(1001L, c.getLong("enableuser_id"));
        assertEquals(1001L, c.getLong("auditor_id"));
        assertNotNull(c.getDate("enabletime"));
        assertNotNull(c.getDate("audittime"));
        // The second run disables and unaudits the same record. It must stamp the disable fields
        // and clear every enable and audit field set before.
        run(data + "{'operation':'disable','entity':'mpdm_bomexpandconfig','ids':[1]},{'operation':'unaudit','entity':'mpdm_bomexpandconfig','ids':[1]}]}");
        c = Store.get("mpdm_bomexpandconfig", 1L);
        assertEquals(1001L, c.getLong("disableuser_id"));
        assertNotNull(c.getDate("disabletime"));
        assertNull(c.get("enableuser"));
        assertNull(c.get("enabletime"));
        assertNull(c.get("auditor"));
        assertNull(c.get("audittime"));
    }

    static String main(long material, int priority, boolean main) {
        // The main flag is written as isreplace, the replacement-main mark of a main material row.
        return "{'material':{'$ref':'bd_materialmftinfo','id':" + material + "},'priority':" + priority + ",'isreplace':" + main + "}";
    }

    static String rep(long material, int priority, boolean main, String more) {
        // more is appended verbatim after isrep, so it must be empty or begin with a comma.
        return "{'repmaterial':{'$ref':'bd_materialmftinfo','id':" + material + "},'reppriority':" + priority + ",'isrep':" + main + more + "}";
    }

    static String plan(long id, String mains, String reps) {
        return "{'id':" + id + ",'number':'RP" + id + "','mainmaterentry':[" + mains + "],'repmaterentry':[" + reps + "]}";
    }

    @Test
    public void replacePlanSubmitRules() {
        // Production info 11 to 15 point at materials 1 to 5, and only material 5 uses auxiliary
        // properties.
        String materials = "'bd_material':[{'id':1,'number':'M1'},{'id':2,'number':'M2'},{'id':3,'number':'M3'},{'id':4,'number':'M4'},"
            + "{'id':5,'number':'M5','isuseauxpty':true}],"
            + "'bd_materialmftinfo':[{'id':11,'masterid':{'$ref':'bd_material','id':1}},{'id':12,'masterid':{'$ref':'bd_material','id':2}},"
            + "{'id':13,'masterid':{'$ref':'bd_material','id':3}},{'id':14,'masterid':{'$ref':'bd_material','id':4}},"
            + "{'id':15,'masterid':{'$ref':'bd_material','id':5}}],";
        // Every plan except 7 breaks one rule. Plan 1 has mains at priorities 1 and 2, plan 2 has
        // no flagged main, and plan 3 has two flagged mains. Plan 4's effective date is after its
        // invalid date, and plan 5's replacement priority equals the main's. Plan 6 has a
        // replacement reusing the flagged main's material, and plan 8 has a main on material 5
        // without an auxiliary value.
        JSONObject out = run("{'data':{" + materials + "'mpdm_replaceplan':["
            + plan(1, main(11, 1, true) + "," + main(12, 2, false), rep(13, 3, true, "")) + ","
            + plan(2, main(11, 1, false), rep(13, 2, true, "")) + ","
            + plan(3, main(11, 1, true) + "," + main(12, 1, true), rep(13, 2, true, "")) + ","
            + plan(4, main(11, 1, true), rep(13, 2, true, ",'repeffectdate':'2026-06-01','repinvaliddate':'2026-01-01'")) + ","
            + plan(5, main(11, 1, true), rep(13, 1, true, "")) + ","
            + plan(6, main(11, 1, true), rep(13, 2, true, "") + "," + rep(11, 2, false, "")) + ","
            + plan(7, main(11, 1, true) + "," + main(12, 1, false), rep(13, 2, true, "") + "," + rep(14, 2, false, "")) + ","
            + plan(8, main(15, 1, true), rep(13, 2, true, "")) + "]},"
            + "'action':{'operation':'submit','entity':'mpdm_replaceplan','ids':[1,2,3,4,5,6,7,8]}}");
        // Messages come in plan order, one for each failing plan.
        assertEquals("[\"【主物料】页签“优先级”请保持一致。\",\"【主物料】有且只能有一条“替代主料”，请修改。\","
            + "\"【主物料】存在多条被勾选的“替代主料”，请修改。\",\"【替代物料】第[1]行，“生效日期”>“失效日期”，请修改。\","
            + "\"【替代物料】第[1]行“优先级”不能与【主物料】“优先级”相同，请修改。\","
            + "\"【替代物料】第[2]行，“物料编码”+“辅助属性”+“BOM版本”与【主物料】“替代主料”重复，请修改。\",\"【主物料】第[1]行，物料启用了辅助属性，“辅助属性”必录，请修改。\"]", out.getString("messages"));
        assertEquals("[7]", out.getString("successIds"));
    }

    @Test
    public void replacementRowsOfOneMaterialAreReportedByPriority() {
        // All three plans share this single flagged main row, so only their replacement rows
        // differ.
        String m = main(11, 1, true);
        // Plan 1 has row 1 flagged at priority 2, row 2 unflagged at 2 and row 3 at 3. Plan 2
        // swaps rows 2 and 3, and plan 3 flags all three rows.
        JSONObject out = run("{'data':{'bd_material':[{'id':1,'number':'M1'},{'id':3,'number':'M3'}],'bd_materialmftinfo':["
            + "{'id':11,'masterid':{'$ref':'bd_material','id':1}},{'id':13,'masterid':{'$ref':'bd_material','id':3}}],'mpdm_replaceplan':["
            + plan(1, m, rep(13, 2, true, "") + "," + rep(13, 2, false, "") + "," + rep(13, 3, false, "")) + ","
            + plan(2, m, rep(13, 2, true, "") + "," + rep(13, 3, false, "") + "," + rep(13, 2, false, "")) + ","
            + plan(3, m, rep(13, 2, true, "") + "," + rep(13, 3, true, "") + "," + rep(13, 2, true, "")) + "]},"
            + "'action':{'operation':'submit','entity':'mpdm_replaceplan','ids':[1,2,3]}}");
        String same = "“物料编码”+“辅助属性”+“BOM版本”与【替代物料】第";
        String only = "行，优先级相同的替代物料，有且只能有一个“替代主料”，请修改。\",";
        // Plan 1 reports that row 2 repeats row 1 and that row 3 has no flagged row for its
        // priority. Plan 2 reports the same two faults for row 3 and row 2. Plan 3 reports two
        // flagged rows at priority 2, then that row 1 repeats row 3.
        assertEquals("[\"【替代物料】第[2]行，”优先级“+" + same + "[1]行“替代主料”重复，请修改。\",\"【替代物料】第[3]" + only
            + "\"【替代物料】第[3]行，”优先级“+" + same + "[1]行“替代主料”重复，请修改。\",\"【替代物料】第[2]" + only
            + "\"【替代物料】优先级[2]，同一个优先级，有且只能有一个“替代主料”，请修改。\","
            + "\"【替代物料】第[1]行，“优先级”+" + same + "[3]行“替代主料”重复，请修改。\"]", out.getString("messages"));
    }

    @Test
    public void repconfigShowsTheEnabledConfigurationModalOrANewOne() {
        String list = "'action':{'list':'repconfig','entity':'mpdm_replaceplan'}}";
        // Of the two configurations only 8 is enabled, so it opens for edit, modal, with view set
        // to true.
        JSONObject form = run("{'data':{'mpdm_bomrepconfig':[{'id':7,'enable':'0'},{'id':8,'enable':'1'}]}," + list).getJSONObject("form");
        assertEquals("mpdm_bomrepconfig|EDIT|8|Modal|true", form.getString("formId") + "|" + form.getString("status") + "|"
            + form.getString("pkId") + "|" + form.getString("showType") + "|" + form.getJSONObject("customParams").getString("view"));
        // With none enabled, a new configuration opens and pkId is null.
        form = run("{'data':{'mpdm_bomrepconfig':[{'id':7,'enable':'0'}]}," + list).getJSONObject("form");
        assertEquals("mpdm_bomrepconfig|ADDNEW|null|Modal", form.getString("formId") + "|" + form.getString("status") + "|"
            + form.getString("pkId") + "|" + form.getString("showType"));
    }
}
