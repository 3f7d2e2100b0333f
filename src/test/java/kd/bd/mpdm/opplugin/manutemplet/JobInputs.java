package kd.bd.mpdm.opplugin.manutemplet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** The job inputs in src/test/resources/manutemplet (the same files the Runner is started on). */
public final class JobInputs {
    private JobInputs() {
    }

    public static JSONObject read(String name) {
        // Names are relative to manutemplet/ under the test resources.
        return kd.bd.mpdm.opplugin.Inputs.load("manutemplet/" + name);
    }

    /** An operation action on stored records, with the rows it works on in option "operateOption". */
    public static JSONObject op(String operation, String entity, Object id, String operateOption) {
        // An ordered object, so the action keeps the key order it is built in.
        JSONObject action = new JSONObject(true);
        action.put("operation", operation);
        action.put("entity", entity);
        action.put("ids", new JSONArray().fluentAdd(id));
        // A null operateOption leaves the option out altogether.
        if (operateOption != null) {
            action.put("option", new JSONObject().fluentPut("operateOption", operateOption));
        }
        return action;
    }
}
