package kd.bd.mpdm.opplugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** The inputs of the tests: JSON files under src/test/resources, as a user hands them to the start. */
public final class Inputs {
    private Inputs() {
    }

    public static JSONObject load(String name) {
        // The leading slash resolves from the classpath root, so the name is relative to
        // src/test/resources.
        try (InputStream in = Inputs.class.getResourceAsStream("/" + name)) {
            // The "\\A" delimiter reads the whole file as one token; OrderedField keeps key order
            // as written.
            return JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first record of an entity in the input's data. */
    public static JSONObject record(JSONObject input, String entity) {
        // Only the first record is returned; an absent entity throws.
        return input.getJSONObject("data").getJSONArray(entity).getJSONObject(0);
    }
}
