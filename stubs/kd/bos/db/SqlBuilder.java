/* Stand-in of the Kingdee Cosmic platform (kd.bos): an SQL text with its parameters. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... args) {
        sql.append(text);
        params.addAll(Arrays.asList(args));
        return this;
    }

    /** Appends " in (?,?...)" for the values. */
    public SqlBuilder appendIn(String text, Object[] values) {
        sql.append(text).append(" in (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(")");
        params.addAll(Arrays.asList(values));
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    public SqlBuilder appendIn(String text, java.util.Collection<?> values) {
        return appendIn(text, values.toArray());
    }
}
