/* Stand-in of the Kingdee Cosmic platform (kd.bos): rows grouped by fields, with sum / max / min of other fields. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class GroupbyDataSet {
    private final List<Object[]> rows;
    private final List<String> fields;
    private final String[] groupFields;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(List<Object[]> rows, List<String> fields, String[] groupFields) {
        this.rows = rows;
        this.fields = fields;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        return aggregate("sum", field);
    }

    public GroupbyDataSet max(String field) {
        return aggregate("max", field);
    }

    public GroupbyDataSet min(String field) {
        return aggregate("min", field);
    }

    private GroupbyDataSet aggregate(String kind, String field) {
        aggregates.add(new String[] {kind, field});
        return this;
    }

    /** The column of the field, or -1: a field that the data set does not have reads as null. */
    private int index(String field) {
        return fields.indexOf(field);
    }

    private static Object value(Object[] row, int column) {
        return column < 0 ? null : row[column];
    }

    /** One row per group: the group fields with their own values (of the group's first row), then each aggregate under
     * its field's name. */
    public DataSet finish() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>();
            for (String g : groupFields) {
                key.add(keyOf(value(row, index(g))));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<String> outFields = new ArrayList<>(Arrays.asList(groupFields));
        for (String[] a : aggregates) {
            outFields.add(a[1]);
        }
        List<Object[]> out = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Object[]>> group : groups.entrySet()) {
            List<Object> values = new ArrayList<>();
            for (String g : groupFields) {
                values.add(value(group.getValue().get(0), index(g)));
            }
            for (String[] a : aggregates) {
                values.add(aggregate(a[0], index(a[1]), group.getValue()));
            }
            out.add(values.toArray());
        }
        return new DataSet(outFields, out);
    }

    private static String keyOf(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v == null ? "" : v.toString();
    }

    private static Object aggregate(String kind, int column, List<Object[]> rows) {
        Object result = null;
        for (Object[] row : rows) {
            Object v = value(row, column);
            if (v == null) {
                continue;
            }
            if ("sum".equals(kind)) {
                result = result == null ? DynamicObject.toDecimal(v) : ((BigDecimal) result).add(DynamicObject.toDecimal(v));
            } else if (result == null || QFilter.order(v, result) * ("max".equals(kind) ? 1 : -1) > 0) {
                result = v;
            }
        }
        return result;
    }
}
