/*
 * Helpers for the component list tests. base() loads a fresh copy of mftstock/base.json each call.
 * The other helpers return the live JSON inside that input, so edits through them change what is
 * run. They also build references and single-id actions on pom_mftstock.
 */
package kd.bd.mpdm.opplugin.stock;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** The component list inputs: src/test/resources/mftstock/base.json (an order row, its BOM of two components, its list). */
final class StockInputs {
    private StockInputs() {
    }

    static JSONObject base() {
        return kd.bd.mpdm.opplugin.Inputs.load("mftstock/base.json");
    }

    /**
     * Returns the first record listed for the entity in the input's data section.
     */
    static JSONObject first(JSONObject input, String entity) {
        return input.getJSONObject("data").getJSONArray(entity).getJSONObject(0);
    }

    static JSONArray rows(JSONObject input, String entity) {
        return first(input, entity).getJSONArray("stockentry");
    }

    /**
     * Builds a reference of the form {"$ref": entity, "id": id}, the shape the inputs use to point
     * at another record.
     */
    static JSONObject ref(String entity, long id) {
        JSONObject ref = new JSONObject();
        ref.put("$ref", entity);
        ref.put("id", id);
        return ref;
    }

    /**
     * Builds one action of the given operation on pom_mftstock for a single record id.
     */
    static JSONObject operation(String opKey, long id) {
        return JSON.parseObject("{\"operation\":\"" + opKey + "\",\"entity\":\"pom_mftstock\",\"ids\":[" + id + "]}");
    }
}
