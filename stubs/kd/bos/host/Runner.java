/* Stand-in of the Kingdee Cosmic platform (kd.bos): the start. It does the host's part and no more: reads one JSON input
 * (records to store, SQL for H2, current user, org and parameters, and one action: an operation, a push or a list
 * operation), runs it through the pipeline, and prints the result, the stored records the action touched, the events
 * raised and the rows of the tables the input's SQL created, as JSON: alone on stdout, what plug-ins print goes to
 * stderr. Usage: java kd.bos.host.Runner input.json */
package kd.bos.host;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: Runner input.json");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        PrintStream stdout = System.out;
        System.setOut(System.err);
        JSONObject out;
        try {
            out = run(JSON.parseObject(text, Feature.OrderedField));
        } finally {
            System.setOut(stdout);
        }
        stdout.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }

    /** Runs one input from an empty store, database and context, and gives the output. */
    public static JSONObject run(JSONObject input) {
        Store.reset();
        DB.reset();
        kd.bos.stand.sfc.DailyPlanTables.create();
        ID.reset();
        Host.reset();
        kd.bos.cache.CacheFactory.reset();
        kd.bos.servicehelper.workflow.EventServiceHelper.reset();
        EntityMetadataCache.reset();
        RequestContext.get().setCurrUserId(input.getLongValue("user"));
        RequestContext.get().setOrgId(input.getLongValue("org"));
        JSONObject params = input.getJSONObject("params");
        if (params != null) {
            params.forEach(Host::setParam);
        }
        List<String> ownTables = tables();
        JSONArray sql = input.getJSONArray("sql");
        if (sql != null) {
            for (Object statement : sql) {
                DB.execute(DBRoute.of("scm"), statement.toString());
            }
        }
        List<String> inputTables = tables();
        inputTables.removeAll(ownTables);
        JSONObject data = input.getJSONObject("data");
        if (data != null) {
            for (Map.Entry<String, Object> e : data.entrySet()) {
                for (Object record : (JSONArray) e.getValue()) {
                    Store.put(toObject(EntityMetadataCache.getDataEntityType(e.getKey()), (JSONObject) record));
                }
            }
        }
        Store.resetTouched();
        JSONObject out = new JSONObject(true);
        Object action = input.get("action");
        if (action instanceof JSONArray) {
            JSONArray steps = new JSONArray();
            for (Object step : (JSONArray) action) {
                JSONObject stepOut = new JSONObject(true);
                act((JSONObject) step, stepOut);
                steps.add(stepOut);
            }
            out.put("steps", steps);
        } else {
            act((JSONObject) action, out);
        }
        out.put("records", touchedRecords());
        JSONArray events = new JSONArray();
        for (String[] event : EventServiceHelper.triggered()) {
            JSONObject json = new JSONObject(true);
            json.put("event", event[0]);
            json.put("data", event[1]);
            events.add(json);
        }
        out.put("events", events);
        JSONObject tables = new JSONObject(true);
        for (String table : inputTables) {
            tables.put(table.toLowerCase(), rows(table));
        }
        out.put("tables", tables);
        return out;
    }

    /** The names of the H2 database's tables. */
    private static List<String> tables() {
        List<String> names = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("Runner.tables", DBRoute.of("scm"),
            "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME")) {
            for (Row row : ds) {
                names.add((String) row.get(0));
            }
        }
        return names;
    }

    /** A table's rows as JSON, by lower-case column name. */
    private static JSONArray rows(String table) {
        JSONArray rows = new JSONArray();
        try (DataSet ds = DB.queryDataSet("Runner.rows", DBRoute.of("scm"), "SELECT * FROM \"" + table + "\"")) {
            List<String> fields = ds.fields();
            for (Row row : ds) {
                JSONObject json = new JSONObject(true);
                for (int i = 0; i < fields.size(); i++) {
                    json.put(fields.get(i), jsonValue(row.get(i)));
                }
                rows.add(json);
            }
        }
        return rows;
    }

    /** One action; "action" may also be an array of them, run in turn. */
    private static void act(JSONObject action, JSONObject out) {
        if (action == null) {
            out.put("success", true);
        } else if (action.containsKey("operation")) {
            operation(action, out);
        } else if (action.containsKey("push")) {
            PushAction.run(action, out);
        } else if (action.containsKey("list")) {
            ListAction.run(action, out);
        } else {
            throw new IllegalArgumentException("action names no operation, push or list: " + action);
        }
    }

    private static void operation(JSONObject action, JSONObject out) {
        String entity = action.getString("entity");
        OperateOption option = option(action.getJSONObject("option"));
        OperationResult result;
        if (action.containsKey("records")) {
            List<DynamicObject> objects = new ArrayList<>();
            for (Object record : action.getJSONArray("records")) {
                objects.add(toObject(EntityMetadataCache.getDataEntityType(entity), (JSONObject) record));
            }
            result = OperationServiceHelper.executeOperate(action.getString("operation"), entity,
                objects.toArray(new DynamicObject[0]), option);
        } else {
            result = OperationServiceHelper.executeOperate(action.getString("operation"), entity,
                action.getJSONArray("ids").toArray(), option);
        }
        putResult(result, out);
    }

    /** An operation's variables from a JSON object; objects and arrays are handed on as JSON text. */
    public static OperateOption option(JSONObject json) {
        OperateOption option = OperateOption.create();
        if (json != null) {
            for (Map.Entry<String, Object> e : json.entrySet()) {
                Object v = e.getValue();
                option.setVariableValue(e.getKey(), v instanceof String ? (String) v : JSON.toJSONString(v));
            }
        }
        return option;
    }

    public static void putResult(OperationResult result, JSONObject out) {
        out.put("success", result.isSuccess());
        JSONArray ids = new JSONArray();
        ids.addAll(result.getSuccessPkIds());
        out.put("successIds", ids);
        JSONArray messages = new JSONArray();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        if (result.getMessage() != null && !messages.contains(result.getMessage())) {
            messages.add(result.getMessage());
        }
        out.put("messages", messages);
    }

    /** A record from JSON: nested arrays are entries (rows numbered by seq, as a form numbers them), {"$ref": entity, "id": n} a reference, date strings dates. */
    public static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) v) {
                    DynamicObject rowObj = toObject(rows.getDynamicObjectType(), (JSONObject) row);
                    if (!((JSONObject) row).containsKey("seq")) {
                        rowObj.set("seq", rows.size() + 1);
                    }
                    rows.add(rowObj);
                }
            } else {
                obj.set(e.getKey(), value(v));
            }
        }
        return obj;
    }

    private static Object value(Object v) {
        if (v instanceof JSONObject) {
            JSONObject ref = (JSONObject) v;
            if (!ref.containsKey("$ref") && ref.containsKey("zh_CN")) {
                return new kd.bos.dataentity.entity.OrmLocaleValue(ref.getString("zh_CN"));
            }
            return Store.ref(ref.getString("$ref"), ref.getLong("id"));
        }
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?")) {
            return DynamicObject.toDate(v);
        }
        if (v instanceof JSONArray) {
            return ((JSONArray) v).toJavaList(Object.class);
        }
        return v;
    }

    private static JSONObject touchedRecords() {
        JSONObject records = new JSONObject(true);
        for (String key : Store.touched()) {
            String entity = key.substring(0, key.indexOf('/'));
            long id = Long.parseLong(key.substring(key.indexOf('/') + 1));
            JSONArray list = records.getJSONArray(entity);
            if (list == null) {
                list = new JSONArray();
                records.put(entity, list);
            }
            DynamicObject stored = Store.get(entity, id);
            if (stored == null) {
                JSONObject deleted = new JSONObject(true);
                deleted.put("id", id);
                deleted.put("deleted", true);
                list.add(deleted);
            } else {
                list.add(toJson(stored));
            }
        }
        return records;
    }

    /** A record as JSON: references as {"$ref": entity, "id": n}, dates as text. */
    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (String name : obj.valueNames()) {
            json.put(name, jsonValue(obj.get(name)));
        }
        return json;
    }

    private static Object jsonValue(Object v) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(toJson(row));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            if (!EntityMetadataCache.isKnown(String.valueOf(ref.getDataEntityType().getName()))) {
                return toJson(ref);
            }
            JSONObject json = new JSONObject(true);
            json.put("$ref", ref.getDataEntityType().getName());
            json.put("id", ref.getPkValue());
            return json;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return new BigDecimal(((BigDecimal) v).stripTrailingZeros().toPlainString());
        }
        return v;
    }
}
