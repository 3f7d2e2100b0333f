/*
 * Runs a save of one mpdm_manuperson record through Runner and checks two things: the reply
 * reports success, and record 60 loads back with the name it was given.
 */
package kd.bd.mpdm.opplugin.personmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MPDMManuPersonOpTest {

    @Test
    public void personSaves() {
        // fastjson's default parser accepts the single-quoted JSON; id 60 is the key that
        // loadSingle reads back below.
        JSONObject out = Runner.run(JSON.parseObject("{'action':{'operation':'save','entity':'mpdm_manuperson',"
            + "'records':[{'id':60,'number':'P001','name':'李师傅'}]}}"));
        assertTrue(out.getBooleanValue("success"));
        assertEquals("李师傅", BusinessDataServiceHelper.loadSingle(60L, "mpdm_manuperson").getString("name"));
    }
}
