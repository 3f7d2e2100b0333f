package kd.bd.mpdm.opplugin.stock;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** The component list inputs: src/test/resources/issue7/base.json (an order row, its BOM of two components, its list). */
final class StockInputs {
    private StockInputs() {
    }

    static JSONObject base() {
        try (InputStream in = StockInputs.class.getResourceAsStream("/issue7/base.json")) {
            return JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject first(JSONObject input, String entity) {
        return input.getJSONObject("data").getJSONArray(entity).getJSONObject(0);
    }

    static JSONArray rows(JSONObject input, String entity) {
        return first(input, entity).getJSONArray("stockentry");
    }

    static JSONObject ref(String entity, long id) {
        JSONObject ref = new JSONObject();
        ref.put("$ref", entity);
        ref.put("id", id);
        return ref;
    }

    static JSONObject operation(String opKey, long id) {
        return JSON.parseObject("{\"operation\":\"" + opKey + "\",\"entity\":\"pom_mftstock\",\"ids\":[" + id + "]}");
    }
}
