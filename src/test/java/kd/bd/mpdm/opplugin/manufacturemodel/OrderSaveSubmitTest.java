/*
 * Runs save and submit on pom_mftorder records built with newRow or MftOrderTestData.row. It
 * checks the defaults that save fills in and the messages that refuse a bill. Save receives new
 * records with no status, while submit works on orders already in the data, named by id. Each test
 * adds entities such as routes, unit conversions, transaction types, versions, plan scopes or lots
 * to the base data. Params switch on plan scope and lot matching where a test needs them.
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
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrderSaveSubmitTest {

    /** A new order row as the form gives it: seq, material, qty, unit (and its base unit and qty); row 1 of M11, 2 of M12. */
    private static String newRow(long material, String more) {
        // The seq is the material id minus 20, so material 21 becomes row 1 and material 22
        // becomes row 2. The more argument is spliced in before the closing brace and must begin
        // with a comma.
        return "{'seq':" + (material - 20) + ",'material':{'$ref':'bd_materialmftinfo','id':" + material + "},'producttype':'C','qty':10.0,"
            + "'unit':{'$ref':'bd_measureunits','id':1},'baseqty':10.0,'baseunit':{'$ref':'bd_measureunits','id':1}" + more + "}";
    }

    private static JSONObject save(String data, String... rows) {
        // The billstatus is removed so that save fills it in, and the order uses transaction type
        // 51.
        return run(input(data), "{'operation':'save','entity':'pom_mftorder','records':["
            + order(1, "A", 51, rows).replace("'billstatus':'A',", "") + "]}");
    }

    @Test
    public void saveFillsTheOrderDefaults() {
        // Both rows start as AAA and get a plan begin time, in-warehouse department 200 and
        // warehouse 31. Row 1 gets BOM 71, route 81 and an in-warehouse maximum of 11.00 on a
        // quantity of 10, while row 2 gets BOM 72 and no route (0).
        JSONObject out = save("{}", newRow(21, ""), newRow(22, ""));
        assertTrue(messages(out), out.getBooleanValue("success"));
        DynamicObject order = BusinessDataServiceHelper.loadSingle(1L, "pom_mftorder");
        assertEquals(1001L, order.getLong("creator_id"));
        assertNotNull(order.getDate("billdate"));
        DynamicObjectCollection rows = order.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject row : rows) {
            assertEquals("AAA", row.getString("planstatus") + row.getString("taskstatus") + row.getString("bizstatus"));
            assertNotNull(row.getDate("planbegintime"));
            assertEquals(200L, row.getLong("inwardept_id"));
            assertEquals(31L, row.getLong("warehouse_id"));
        }
        assertEquals(71L, rows.get(0).getLong("bomid_id"));
        assertEquals(81L, rows.get(0).getLong("processroute_id"));
        // compareTo ignores scale, so 11 is accepted at any scale.
        assertEquals(0, new java.math.BigDecimal("11.00").compareTo(rows.get(0).getBigDecimal("inwarmax")));
        assertEquals(72L, rows.get(1).getLong("bomid_id"));
        assertEquals(0L, rows.get(1).getLong("processroute_id"));
    }

    @Test
    public void saveRefusesRowsWithoutProductionInfoOrUnitConversion() {
        // Dropping row 2's material produces the missing production-info message for row 2.
        JSONObject out = save("{}", newRow(21, ""), newRow(22, "").replace("'material':{'$ref':'bd_materialmftinfo','id':22},", ""));
        assertFalse(out.getBooleanValue("success"));
        assertEquals("[\"当第2行产品对应的物料生产信息为空。\"]", messages(out));

        // Route 82 of material 21 has header unit 2, while the row's base unit is 1. Without a
        // bd_measureunitconv from 2 to 1 the save fails, and adding a 12/1 conversion lets it
        // through.
        String boxRoute = "{'pdm_route':[{'id':82,'material':{'$ref':'bd_materialmftinfo','id':21},"
            + "'createorg':{'$ref':'bos_org','id':100},'enable':'1','status':'C',"
            + "'processentry':[{'headunit':{'$ref':'bd_measureunits','id':2}}]}]";
        String routeRow = newRow(21, ",'processroute':{'$ref':'pdm_route','id':82}");
        out = save(boxRoute + "}", routeRow);
        assertEquals("[\"第1行分录工艺路线表头单位和基本单位不存在单位换算关系，保存失败。\"]", messages(out));
        out = save(boxRoute + ",'bd_measureunitconv':[{'srcunit':{'$ref':'bd_measureunits','id':2},"
            + "'desunit':{'$ref':'bd_measureunits','id':1},'numerator':12,'denominator':1}]}", routeRow);
        assertTrue(messages(out), out.getBooleanValue("success"));
    }

    @Test
    public void saveTakesOnlyABomOfTheTypeAndDate() {
        // BOM of another type than the transaction type's, and a row expanded after the BOM version ends
        JSONObject out = save("{'mpdm_transactproduct':[{'id':53,'stockmaterials':'A',"
            + "'bomtypes':[{'fbasedataid':{'$ref':'mpdm_bomtype','id':42}}]}]}", newRow(21, "").replace(
                "'producttype':'C'", "'producttype':'A'"));
        // Even with producttype A, the row on type 51 still gets BOM 71.
        assertTrue(messages(out), out.getBooleanValue("success"));
        assertEquals(71L, BusinessDataServiceHelper.loadSingle(1L, "pom_mftorder")
            .getDynamicObjectCollection("treeentryentity").get(0).getLong("bomid_id"));
        // Here the order uses type 53, which allows only BOM type 42, so no BOM of material 21
        // qualifies and the main product row is refused.
        out = run(input("{'mpdm_transactproduct':[{'id':53,'stockmaterials':'A',"
            + "'bomtypes':[{'fbasedataid':{'$ref':'mpdm_bomtype','id':42}}]}]}"),
            "{'operation':'save','entity':'pom_mftorder','records':[" + order(1, "A", 53, newRow(21, "")) + "]}");
        assertEquals("[\"当前事务类型，第1行主产品[M11]BOM不允许为空。\"]", messages(out));
        // The same refusal appears under type 51 once the expand time falls outside the BOM
        // version.
        out = save("{}", newRow(21, ",'expendbomtime':'2100-01-01'"));
        assertEquals("[\"当前事务类型，第1行主产品[M11]BOM不允许为空。\"]", messages(out));
    }

    @Test
    public void saveOfBillsWithoutTypeOrOrgOrWithATypeNeedingAVersion() {
        String save = "{'operation':'save','entity':'pom_mftorder','records':[";
        // When the transaction type is missing, the message names the bill by its number, MO-1.
        JSONObject out = run(input("{}"), save + order(1, "A", 51, newRow(21, ""))
            .replace("'transactiontype':{'$ref':'mpdm_transactproduct','id':51},", "") + "]}");
        assertEquals("[\"MO-1对应的生产事务类型为空。\"]", messages(out));
        // no org, and a material without in-warehouse org
        out = run(input("{'bd_materialmftinfo':[{'id':23,'masterid':{'$ref':'bd_material','id':11},'enable':true,"
            + "'status':'C'}]}"), save + order(1, "A", 51, newRow(23, ",'noextendbom':true"))
            .replace("'org':{'$ref':'bos_org','id':100},", "") + "]}");
        // With noextendbom set on the row, the save passes even though the order has no org and
        // material 23 carries only a master material.
        assertTrue(messages(out), out.getBooleanValue("success"));

        // the second bill's type requires a version: its row takes the default one
        out = run(input("{'mpdm_transactproduct':[{'id':54,'stockmaterials':'A','versionreq':true,'bomtypes':[{'fbasedataid':"
            + "{'$ref':'mpdm_bomtype','id':41}}]}],'mpdm_manuversion':[{'id':95,'number':'V1','material':{'$ref':"
            + "'bd_materialmftinfo','id':21},'createorg':{'$ref':'bos_org','id':100},'enable':'1','status':'C',"
            + "'effectdate':'2020-01-01','invaliddate':'2099-12-31'}]}"),
            save + order(1, "A", 51, newRow(21, "")) + "," + order(2, "A", 54, newRow(21, "")) + "]}");
        // Order 2 uses type 54, which requires a version, and its row gets V1 (id 95), the one
        // version for material 21 in org 100.
        assertTrue(messages(out), out.getBooleanValue("success"));
        assertEquals(95L, BusinessDataServiceHelper.loadSingle(2L, "pom_mftorder").getDynamicObjectCollection("treeentryentity")
            .get(0).getLong("manuversion_id"));
    }

    @Test
    public void saveWithPlanScopeFillsAndChecksIt() {
        // Defines plan scope PS1 (601) as the default for master material 11 in org 100. Master
        // material 12 has only a material plan, with attribute 10060.
        String data = "{'msplan_planscope':[{'id':601,'number':'PS1'}],'msplan_matplanscop':[{'createorg':{'$ref':'bos_org',"
            + "'id':100},'material':{'$ref':'bd_material','id':11},'entrymatplanscop':[{'planscope':{'$ref':"
            + "'msplan_planscope','id':601},'inwarorg':{'$ref':'bos_org','id':100},'isdefault':true}]}],"
            + "'mpdm_materialplan':[{'masterid':{'$ref':'bd_material','id':12},'createorg':{'$ref':'bos_org','id':100},"
            + "'materialattr':'10060'}]}";
        JSONObject in = input(data);
        // With plan scope on, save fills the row's planscope with 601 and sets the in-warehouse
        // department to 100, instead of the 200 given without plan scope.
        in.put("params", new JSONObject().fluentPut("msplan.enableplanscope", true));
        JSONObject out = run(in, "{'operation':'save','entity':'pom_mftorder','records':[" + order(1, "A", 51,
            newRow(21, "")) + "]}");
        assertTrue(messages(out), out.getBooleanValue("success"));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(1L, "pom_mftorder")
            .getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals(601L, row.getLong("planscope_id"));
        assertEquals(100L, row.getLong("inwardept_id"));

        // Each case adds row 2 (material 22, master 12). Attribute 10060 is refused for lacking a
        // supply network, and 10030 is refused for a missing plan scope.
        String[][] cases = {{data, "第2行物料[M12]为内协件，其物料计划信息没有可用的供应网络。"},
            {data.replace("'materialattr':'10060'", "'materialattr':'10030'"), "第[2]行分录计划范围必录。"}};
        for (String[] c : cases) {
            in = input(c[0]);
            in.put("params", new JSONObject().fluentPut("msplan.enableplanscope", true));
            out = run(in, "{'operation':'save','entity':'pom_mftorder','records':[" + order(1, "A", 51, newRow(21, ""),
                newRow(22, "")) + "]}");
            assertEquals("[\"" + c[1] + "\"]", messages(out));
        }
    }

    @Test
    public void submitChecksTheOrderAndMatchesTheLot() {
        // A row ready for submit, with BOM 71, an expand time, lot number L001 and master material
        // 11 inserted before qty.
        String good = order(1, "A", 51, row(1001, 21, "AAA").replace("'qty'", "'bomid':{'$ref':'pdm_mftbom','id':71},"
            + "'expendbomtime':'2026-01-01','batchno':'L001','materielmasterid':{'$ref':'bd_material','id':11},'qty'"));
        JSONObject in = input("{'pom_mftorder':[" + good + "],'bd_lot':[{'id':91,'number':'L001',"
            + "'material':{'$ref':'bd_material','id':11}}]}");
        // With the lot main file switched on, submit matches L001 of material 11 to lot 91.
        in.put("params", new JSONObject().fluentPut("bd.lotmainfile", true));
        JSONObject out = run(in, "{'operation':'submit','entity':'pom_mftorder','ids':[1]}");
        assertTrue(messages(out), out.getBooleanValue("success"));
        DynamicObject order = BusinessDataServiceHelper.loadSingle(1L, "pom_mftorder");
        assertEquals("B", order.getString("billstatus"));
        assertEquals(91L, order.getDynamicObjectCollection("treeentryentity").get(0).getLong("lot_id"));

        // The order 2 cases are: no rows, no transaction type, no BOM, and the good order with an
        // expand time before the BOM's valid period.
        String[][] cases = {
            {order(2, "A", 51), "分录不能为空。"},
            {order(2, "A", 51, row(2001, 21, "AAA")).replace("'transactiontype':{'$ref':'mpdm_transactproduct','id':51},", ""),
                "生产事务类型不能为空。"},
            {order(2, "A", 51, row(2001, 21, "AAA")), "第[1]行分录BOM版本不能为空"},
            {good.replace("'id':1,", "'id':2,").replace("1001", "2001").replace("2026-01-01", "2019-01-01"),
                "第[1]行分录展BOM时间不在有效期内"}};
        for (String[] c : cases) {
            // Each case is submitted on its own, with only order 2 added to the base data.
            out = run(input("{'pom_mftorder':[" + c[0] + "]}"), "{'operation':'submit','entity':'pom_mftorder','ids':[2]}");
            assertFalse(c[1], out.getBooleanValue("success"));
            assertEquals(c[1], out.getJSONArray("messages").getString(0));
        }
    }

    @Test
    public void submitReportsAMainRowWhoseMaterialHasNoBasicMaterial() {
        // Material info 23 has no master material. The test asserts only that this message is
        // among the messages, not its position or the overall result.
        JSONObject out = run(input("{'bd_materialmftinfo':[{'id':23,'enable':true,'status':'C'}],'pom_mftorder':["
            + order(1, "A", 51, row(1001, 23, "AAA")) + "]}"), "{'operation':'submit','entity':'pom_mftorder','ids':[1]}");
        assertTrue(messages(out), out.getJSONArray("messages").contains("第1行分录对应物料为空，保存失败。"));
    }
}
