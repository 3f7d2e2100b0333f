/* Stand-in of the Kingdee Cosmic platform (kd.bos): one row of a DataSet. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final List<String> fields;
    private final Object[] values;

    public Row(List<String> fields, Object[] values) {
        this.fields = fields;
        this.values = values;
    }

    private int index(String field) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).equalsIgnoreCase(field)) {
                return i;
            }
        }
        throw new IllegalArgumentException("field not in row: " + field + " of " + fields);
    }

    public Object get(String field) {
        return values[index(field)];
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : DynamicObject.toLong(v);
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : (int) DynamicObject.toLong(v);
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : DynamicObject.toDecimal(v);
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    public Date getDate(String field) {
        return DynamicObject.toDate(get(field));
    }

    public Object[] values() {
        return values;
    }
}
