package kd.bd.mpdm.opplugin.manufacturemodel;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

/** Inputs for the production order jobs: the base data of mftorder/base.json plus the records and action of a test. */
final class MftOrderTestData {
    private MftOrderTestData() {
    }

    /** Base data, then each entity of more appended (JSON with single quotes allowed). */
    static JSONObject input(String more) {
        // The base file is loaded anew on each call, so a test may change the result freely.
        JSONObject input = kd.bd.mpdm.opplugin.Inputs.load("mftorder/base.json");
        JSONObject data = input.getJSONObject("data");
        JSONObject add = JSON.parseObject(more);
        // Rows of an entity that the base already has are appended, not replaced.
        for (String entity : add.keySet()) {
            if (!data.containsKey(entity)) {
                data.put(entity, new JSONArray());
            }
            data.getJSONArray(entity).addAll(add.getJSONArray(entity));
        }
        return input;
    }

    static JSONObject run(JSONObject input, String action) {
        input.put("action", JSON.parseObject(action));
        return Runner.run(input);
    }

    /** An order of org 100 with the given transaction type, status and rows (JSON objects). */
    static String order(long id, String billstatus, long transactionType, String... rows) {
        // Org 100 is fixed. With no rows, the entry list is empty.
        return "{'id':" + id + ",'billno':'MO-" + id + "','billstatus':'" + billstatus
            + "','org':{'$ref':'bos_org','id':100},'transactiontype':{'$ref':'mpdm_transactproduct','id':"
            + transactionType + "},'treeentryentity':[" + String.join(",", rows) + "]}";
    }

    /** A main product row of material info 21 (M11) or 22 (M12) with the given statuses (plan, task, biz). */
    static String row(long id, long material, String status) {
        // The status needs at least three characters, one each for plan, task and biz status
        // ("AAA"). A shorter string throws StringIndexOutOfBoundsException.
        return "{'id':" + id + ",'material':{'$ref':'bd_materialmftinfo','id':" + material + "},'producttype':'C','pid':0,"
            + "'qty':10.0,'baseqty':10.0,'rptqty':0.0,'planstatus':'" + status.charAt(0) + "','taskstatus':'"
            + status.charAt(1) + "','bizstatus':'" + status.charAt(2) + "'}";
    }

    static String messages(JSONObject out) {
        // String.valueOf gives "null" when there is no messages array, so assertion texts built
        // from it never throw.
        return String.valueOf(out.getJSONArray("messages"));
    }
}
