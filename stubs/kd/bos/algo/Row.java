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
        return -1;
    }

    /** The value of the field; a field that the data set does not have reads as null. */
    public Object get(String field) {
        int i = index(field);
        return i < 0 ? null : values[i];
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    /** An empty number reads as 0, an empty check box as false, as a typed field of a DynamicObject does. */
    public Long getLong(String field) {
        return DynamicObject.toLong(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return DynamicObject.toDecimal(get(field));
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null) {
            return false;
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
