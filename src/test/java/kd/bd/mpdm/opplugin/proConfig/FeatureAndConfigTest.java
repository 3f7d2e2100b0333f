/*
 * Tests feature types, feature definitions and configuration matrices by passing JSON inputs to
 * Runner.run and checking the reply's messages and successIds and the records left in Store. The
 * stamping test runs enable and audit, then disable and unaudit, and checks who and when is
 * written or cleared. The save tests collect one refusal message per broken rule, in the order the
 * definitions were given. The matrix tests run the same data through submit and save to show which
 * checks each operation applies.
 */
package kd.bd.mpdm.opplugin.proConfig;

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

/** Feature type and feature definition stamping, feature definition save check, configuration matrix check. */
public class FeatureAndConfigTest {

    /**
     * Feature.OrderedField keeps JSON object keys in their written order when parsing, so data,
     * records and actions reach the runner as written.
     */
    static JSONObject run(String input) {
        return Runner.run(JSON.parseObject(input, Feature.OrderedField));
    }

    @Test
    public void featureTypeAndDefinitionStampUserAndTime() {
        // Each case lists the entity, the field stamped by enable and the field stamped by
        // disable; the two entities name their enabler and disabler fields differently.
        String[][] cases = {{"mpdm_featuretype", "enableuser", "disableuser"}, {"mpdm_featuredefinition", "enabletor", "disabletor"}};
        for (String[] c : cases) {
            // User 1001 is both the acting user and a bos_user record. The action array is left
            // open so each run below appends its own pair of operations.
            String data = "{'user':1001,'data':{'bos_user':[{'id':1001}],'" + c[0] + "':[{'id':1,'number':'F1'}]},'action':[";
            run(data + "{'operation':'enable','entity':'" + c[0] + "','ids':[1]},{'operation':'audit','entity':'" + c[0] + "','ids':[1]}]}");
            DynamicObject f = Store.get(c[0], 1L);
            // A reference field is read back through its "<field>_id" column, for example
            // enableuser_id.
            assertEquals(c[0], 1001L, f.getLong(c[1] + "_id"));
            assertEquals(c[0], 1001L, f.getLong("auditor_id"));
            assertNotNull(c[0], f.getDate("audittime"));
            // The second run disables and unaudits. It expects the disabler and disable time to be
            // set while the enabler and auditor references are cleared.
            run(data + "{'operation':'disable','entity':'" + c[0] + "','ids':[1]},{'operation':'unaudit','entity':'" + c[0] + "','ids':[1]}]}");
            f = Store.get(c[0], 1L);
            assertEquals(c[0], 1001L, f.getLong(c[2] + "_id"));
            assertNotNull(c[0], f.getDate("disabletime"));
            assertNull(c[0], f.get(c[1]));
            assertNull(c[0], f.get("auditor"));
        }
    }

    /**
     * Builds one tree entry row. A null name is written as a JSON null rather than the text
     * "null", and preferred becomes isdefaultvalue.
     */
    static String value(int seq, String value, String name, boolean preferred) {
        return "{'seq':" + seq + ",'entryvalue':'" + value + "','entryvaluename':" + (name == null ? "null" : "'" + name + "'")
            + ",'isdefaultvalue':" + preferred + "}";
    }

    /**
     * All definitions go into a single records array, so they are saved as one batch.
     */
    static JSONObject saveFeature(String... definitions) {
        return run("{'action':{'operation':'save','entity':'mpdm_featuredefinition','records':[" + String.join(",", definitions) + "]}}");
    }

    @Test
    public void featureDefinitionSaveRules() {
        // Each definition breaks one rule. 12345 is all digits. COLOR's "green" has 5 characters,
        // over length 3. LEN's "1.234" has 3 decimals, over precision 2. SIZE has two preferred
        // rows.
        JSONObject out = saveFeature("{'number':'12345','featuretype':'A','length':5,'treeentryentity':[" + value(1, "a", "甲", false) + "]}",
            "{'number':'COLOR','featuretype':'A','length':3,'treeentryentity':[" + value(1, "red", "红", false) + "," + value(2, "green", "绿", false) + "]}",
            "{'number':'LEN','featuretype':'B','precision':2,'treeentryentity':[" + value(1, "1.234", null, false) + "]}",
            "{'number':'SIZE','featuretype':'A','length':5,'treeentryentity':[" + value(1, "S", "小", true) + "," + value(2, "M", "中", true) + "]}");
        // SIZE produces two messages, one naming the definition and one for the same level, so
        // four bad definitions give five messages.
        assertEquals("[\"“编码”只可以输入字母、阿拉伯数字+下划线“_”+“-”，且不能输入纯数字、纯下划线或纯“-”。\","
            + "\"特征定义[COLOR]的[特征值类型]为字符时，特征值分录第2行[特征值]长度不能为超过3。\","
            + "\"特征定义[LEN]的特征值类型为数值且精度为2，特征值分录第1行[特征值]精度有误，请输入正确的[特征值]。\","
            + "\"特征定义[SIZE]的[特征值]只能有一个首选。\",\"同一层级的特征值仅允许一行分录设置为首选。\"]", out.getString("messages"));
        // "X" and "x" differ only in case, yet they count as duplicate values.
        out = saveFeature("{'number':'DUP','featuretype':'A','length':5,'treeentryentity':[" + value(1, "X", "一", false) + "," + value(2, "x", "二", false) + "]}");
        assertEquals("[\"特征值应该唯一(不区分大小写)。\"]", out.getString("messages"));
    }

    @Test
    public void everyDefinitionOfABatchHasItsValuesChecked() {
        // Definition 5 is valid and definition 6 repeats a value. Only 6 is refused, so a bad
        // definition neither blocks the others nor escapes the check by not being first.
        JSONObject out = saveFeature("{'id':5,'number':'OK','featuretype':'A','length':5,'treeentryentity':[" + value(1, "a", "甲", false) + "]}",
            "{'id':6,'number':'DUP','featuretype':'A','length':5,'treeentryentity':[" + value(1, "X", "一", false) + "," + value(2, "x", "二", false) + "]}");
        assertEquals("[\"特征值应该唯一(不区分大小写)。\"]", out.getString("messages"));
        assertEquals("[5]", out.getString("successIds"));
    }

    @Test
    public void numericFeatureValuesAreStoredPaddedToThePrecision() {
        // With precision 2, "1.5" is stored as "1.50" and "2" as "2.00".
        JSONObject out = saveFeature("{'id':9,'number':'WIDTH','featuretype':'B','precision':2,'treeentryentity':["
            + value(1, "1.5", null, false) + "," + value(2, "2", null, false) + "]}");
        assertEquals("[9]", out.getString("successIds"));
        DynamicObject stored = Store.get("mpdm_featuredefinition", 9L);
        assertEquals("1.50", stored.getDynamicObjectCollection("treeentryentity").get(0).get("entryvalue"));
        assertEquals("2.00", stored.getDynamicObjectCollection("treeentryentity").get(1).get("entryvalue"));
    }

    @Test
    public void configurationMatrixRules() {
        // Matrix cell fragment pointing at definition 1, with its column shown as 颜色 in messages.
        String col = "'featurecolumnid':{'$ref':'mpdm_featuredefinition','id':1},'columnname':'颜色'";
        // NOKEY has no key feature. REPEAT has Red and red in group 1. EMPTY has neither features
        // nor rows. OK has the same values split over groups 1 and 2. "OP" is swapped for the
        // operation key.
        String input = "{'data':{'mpdm_featuredefinition':[{'id':1,'number':'COLOR','featuretype':'A'}],'mpdm_configmatrix':["
            + "{'id':1,'number':'NOKEY','featureentry':[{'entrykey':false}]},"
            + "{'id':2,'number':'REPEAT','featureentry':[{'entrykey':true}],'matrixentry':[{'group':'1','featurevalue':'Red'," + col
            + "},{'group':'1','featurevalue':'red'," + col + "}]},{'id':3,'number':'EMPTY'},"
            + "{'id':4,'number':'OK','featureentry':[{'entrykey':true}],'matrixentry':[{'group':'1','featurevalue':'Red'," + col
            + "},{'group':'2','featurevalue':'red'," + col + "}]}]},'action':{'operation':'OP','entity':'mpdm_configmatrix','ids':[1,2,3,4]}}";
        // On submit only matrix 4 passes; the three messages follow matrix order.
        JSONObject out = run(input.replace("OP", "submit"));
        assertEquals("[\"配置矩阵[NOKEY]的特征中至少有一个关键特征。\",\"配置矩阵[REPEAT]的矩阵列[颜色]中特征值[red]不能重复（不区分大小写）。\","
            + "\"配置矩阵[EMPTY]的【特征】或【配置矩阵】不能为空。\"]", out.getString("messages"));
        assertEquals("[4]", out.getString("successIds"));
        // On save, matrices 3 and 4 pass: the empty check applies only on submit, while the
        // key-feature and repeat checks also run on save.
        assertEquals("[3,4]", run(input.replace("OP", "save")).getString("successIds"));
    }

    @Test
    public void everyMatrixOfABatchNeedsFeaturesOrRowsOnSubmit() {
        // Both empty matrices are reported and none succeeds, so the empty check covers every
        // matrix in the batch.
        JSONObject out = run("{'data':{'mpdm_configmatrix':[{'id':1,'number':'E1'},{'id':2,'number':'E2'}]},"
            + "'action':{'operation':'submit','entity':'mpdm_configmatrix','ids':[1,2]}}");
        assertEquals("[\"配置矩阵[E1]的【特征】或【配置矩阵】不能为空。\",\"配置矩阵[E2]的【特征】或【配置矩阵】不能为空。\"]", out.getString("messages"));
        assertEquals("[]", out.getString("successIds"));
    }
}
