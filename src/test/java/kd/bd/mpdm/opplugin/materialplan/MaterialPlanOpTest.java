/*
 * Runs save, submit and audit on mpdm_materialplan records through the Runner, then checks the
 * messages, successIds and stored values. Inputs are JSON built from strings. DATA holds the
 * shared org, six materials, a supply network, an inventory level for material 2, and an existing
 * plan 50 for material 4 with ctrlstrategy 5. plan builds one record with ctrlstrategy 7 plus the
 * extra fields given, and run wraps params, DATA, the extra plans and the action into one input.
 */
package kd.bd.mpdm.opplugin.materialplan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;

public class MaterialPlanOpTest {

    /**
     * Ends inside the mpdm_materialplan array without its closing bracket; run appends the extra
     * plans and supplies that bracket.
     */
    static final String DATA = "'bos_org':[{'id':100,'name':'总部'}],'bd_material':[{'id':1,'number':'M1'},{'id':2,'number':'M2'},"
        + "{'id':3,'number':'M3'},{'id':4,'number':'M4'},{'id':5,'number':'M5'},{'id':6,'number':'M6'}],'mpdm_supplynetwork':[{'id':1}],"
        + "'msplan_invlevel':[{'id':1,'createorg':{'$ref':'bos_org','id':100},'material':{'$ref':'bd_material','id':2}}],"
        + "'mpdm_materialplan':[{'id':50,'createorg':{'$ref':'bos_org','id':100},'masterid':{'$ref':'bd_material','id':4},'ctrlstrategy':'5'}";

    static String plan(long id, long material, String more) {
        return "{'id':" + id + ",'createorg':{'$ref':'bos_org','id':100},'masterid':{'$ref':'bd_material','id':" + material
            + "},'ctrlstrategy':'7'" + more + "}";
    }

    static JSONObject run(String params, String plans, String action) {
        // A non-empty params must end with a comma. plans may close the array itself and open
        // another, whose bracket run then closes. OrderedField keeps the keys in the order
        // written.
        return Runner.run(JSON.parseObject("{" + params + "'data':{" + DATA + "," + plans + "]},'action':" + action + "}", Feature.OrderedField));
    }

    static JSONObject save(String op, String... plans) {
        return run("", "", "{'operation':'" + op + "','entity':'mpdm_materialplan','records':[" + String.join(",", plans) + "]}");
    }

    @Test
    public void saveRulesAndFixedLotPolicy() {
        // Six records in one save, each of plans 1, 2, 3, 4 and 6 breaking one rule. Plan 1 sets
        // two period fields under lotpolicy C. Plan 2's material has an inventory level. Plan 3
        // sets a supply network with materialattr 10030. Plan 4's material already has plan 50.
        // Plan 6 sets a period under lotpolicy A. Only plan 5 is saved, and its partitionbase of
        // 10 is expected to be stored as 50, its batchqty.
        JSONObject out = save("save", plan(1, 1, ",'lotpolicy':'C','dynamiccycle':2.0,'fixedperiod':3.0"), plan(2, 2, ",'lotpolicy':'A'"),
            plan(3, 3, ",'lotpolicy':'A','materialattr':'10030','supplynetwork':{'$ref':'mpdm_supplynetwork','id':1}"),
            plan(4, 4, ",'lotpolicy':'A','ctrlstrategy':'5'"), plan(5, 5, ",'lotpolicy':'B','batchqty':50.0,'partitionbase':10.0"),
            plan(6, 6, ",'lotpolicy':'A','fixedperiod':4.0"));
        assertEquals("[\"组织+物料存在库存水位信息，请修改其中一项。\",\"批量政策为周期批量时，固定周期、动态周期、指定周期有且只有一个值。\","
            + "\"批量政策为直接批量时，固定周期、动态周期、指定周期不能赋值。\",\"物料：M4在组织[总部]下已经存在有全局共享的物料计划信息。\","
            + "\"物料属性不为“内协件”，不能录入供应网络。\"]", out.getString("messages"));
        assertEquals("[5]", out.getString("successIds"));
        assertEquals("50", Store.get("mpdm_materialplan", 5L).getBigDecimal("partitionbase").stripTrailingZeros().toPlainString());
        // Saves plan 5 again and submits it in one run; submit is step 1 and must succeed.
        out = run("", "", "[{'operation':'save','entity':'mpdm_materialplan','records':[" + plan(5, 5, ",'lotpolicy':'B','batchqty':50.0")
            + "]},{'operation':'submit','entity':'mpdm_materialplan','ids':[5]}]");
        assertEquals("[5]", out.getJSONArray("steps").getJSONObject(1).getString("successIds"));
    }

    @Test
    public void submitChecksTheLotSizes() {
        // Each record breaks one lot size rule: minimum over maximum, partition base under
        // minimum, maximum under batch quantity, and partition base over maximum. The four
        // messages come in record order.
        JSONObject out = save("submit", plan(1, 1, ",'lotpolicy':'A','minlotsize':10.0,'maxlotsize':5.0"),
            plan(2, 3, ",'lotpolicy':'A','minlotsize':10.0,'partitionbase':5.0"), plan(3, 5, ",'lotpolicy':'A','maxlotsize':10.0,'batchqty':20.0"),
            plan(4, 6, ",'lotpolicy':'A','maxlotsize':10.0,'partitionbase':20.0"));
        assertEquals("[\"最小批量不能大于最大批量。\",\"分割基数不能小于最小批量。\",\"最大批量不能小于批量数量/取整倍数。\",\"分割基数不能大于最大批量。\"]",
            out.getString("messages"));
    }

    @Test
    public void auditClearsLotFieldsAndCarriesTheMaterialAttributeToThePlanScope() {
        // Two plan scopes at materialattr 10060: scope 70 for material 3, the audited plan's
        // material, and scope 71 for material 1.
        String scope = "{'id':70,'createorg':{'$ref':'bos_org','id':100},'material':{'$ref':'bd_material','id':3},'materialattr':'10060',"
            + "'entrymatplanscop':[{'supplynetwork':{'$ref':'mpdm_supplynetwork','id':1}}]}";
        // This string closes the mpdm_materialplan array itself and opens msplan_matplanscop for
        // the two scopes.
        String plans = plan(60, 3, ",'lotpolicy':'A','fixedperiod':5.0,'materialattr':'10030'") + "],'msplan_matplanscop':[" + scope + ","
            + scope.replace("'id':70", "'id':71").replace("'id':3}", "'id':1}");
        // With msplan.enableplanscope on, audit zeroes fixedperiod and copies the plan's 10030 to
        // scope 70, clearing its supply network. Scope 71 is left alone.
        JSONObject out = run("'params':{'msplan.enableplanscope':true},", plans, "{'operation':'audit','entity':'mpdm_materialplan','ids':[60]}");
        assertEquals("[60]", out.getString("successIds"));
        assertEquals(0, Store.get("mpdm_materialplan", 60L).getInt("fixedperiod"));
        DynamicObject changed = Store.get("msplan_matplanscop", 70L);
        assertEquals("10030", changed.getString("materialattr"));
        assertEquals(0L, changed.getDynamicObjectCollection("entrymatplanscop").get(0).getLong("supplynetwork_id"));
        assertEquals("10060", Store.get("msplan_matplanscop", 71L).getString("materialattr"));
        // Without the parameter, a second audit leaves scope 70 at 10060.
        out = run("", plans, "{'operation':'audit','entity':'mpdm_materialplan','ids':[60]}");
        assertEquals("10060", Store.get("msplan_matplanscop", 70L).getString("materialattr"));
    }
}
