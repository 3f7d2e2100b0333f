/*
 * Tests the apply-rule check that brackets balance on save. It sums opening and closing symbols
 * over all rows of a rule, and each rule in a batch is checked on its own.
 */
package kd.bd.mpdm.opplugin.workcardinfo.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

public class ApplyRuleValidatorTest {

    private static JSONObject save(String rows) {
        return Runner.run(JSON.parseObject("{'action':{'operation':'save','entity':'mpdm_applyrule',"
            + "'records':[{'id':70,'number':'AR1','entryentity':" + rows + "}]}}"));
    }

    @Test
    public void bracketsMustBalanceOnSave() {
        String msg = "[\"表达式有语法错误：左括号与右括号不匹配，请重新设置。\"]";
        // Two opening brackets against one closing bracket is refused.
        assertEquals(msg, save("[{'leftsymbol':'((','rightsymbol':')'},{'leftsymbol':'','rightsymbol':''}]")
            .getJSONArray("messages").toJSONString());
        // The counts are one each, but the close comes before the open, so the order of rows
        // matters.
        assertEquals(msg, save("[{'leftsymbol':'','rightsymbol':')'},{'leftsymbol':'(','rightsymbol':''}]")
            .getJSONArray("messages").toJSONString());
        // Over both rows this gives three openings, 1 + 2, and three closings, so the rule saves.
        JSONObject out = save("[{'leftsymbol':'(','rightsymbol':''},{'leftsymbol':'((','rightsymbol':')))'}]");
        assertEquals("[]", out.getJSONArray("messages").toJSONString());
        assertEquals("[70]", out.getJSONArray("successIds").toJSONString());
    }

    @Test
    public void everyRuleOfABatchIsChecked() {
        JSONObject out = Runner.run(JSON.parseObject("{'action':{'operation':'save','entity':'mpdm_applyrule','records':["
            + "{'id':71,'entryentity':[{'leftsymbol':'(','rightsymbol':''}]},{'id':72,'entryentity':[{'leftsymbol':'','rightsymbol':')'}]},"
            + "{'id':73,'entryentity':[{'leftsymbol':'((','rightsymbol':')'}]}]}}"));
        // Each of the three rules is unbalanced, giving one message per rule, and none is saved.
        assertEquals(3, out.getJSONArray("messages").size());
        assertEquals("[]", out.getJSONArray("successIds").toJSONString());
    }
}
