/* Stand-in of the Kingdee Cosmic platform (kd.bos): rows in memory, read once as an iterator. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    protected final List<String> fields;
    protected final List<Object[]> rows;
    private int position;

    public DataSet(List<String> fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public List<String> fields() {
        return fields;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return new Row(fields, rows.get(position++));
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows.subList(position, rows.size()));
        all.addAll(other.rows.subList(other.position, other.rows.size()));
        return new DataSet(fields, all);
    }

    @Override
    public void close() {
        position = rows.size();
    }

    /**
     * The rows that meet a comparison "left op right" (op: = == != <> > >= < <=); each side is a field, a parameter
     * name, a number or a quoted string.
     */
    public DataSet filter(String expression, java.util.Map<String, Object> params) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*(\\S+)\\s*(==|=|!=|<>|>=|<=|>|<)\\s*(\\S+)\\s*")
            .matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("filter not supported: " + expression);
        }
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows.subList(position, rows.size())) {
            int c = kd.bos.orm.query.QFilter.order(operand(m.group(1), row, params), operand(m.group(3), row, params));
            String op = m.group(2);
            boolean ok = op.startsWith("=") ? c == 0 : op.equals("!=") || op.equals("<>") ? c != 0
                : op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c <= 0;
            if (ok) {
                kept.add(row);
            }
        }
        return new DataSet(fields, kept);
    }

    private Object operand(String token, Object[] row, java.util.Map<String, Object> params) {
        if (fields.contains(token)) {
            return row[fields.indexOf(token)];
        }
        if (params != null && params.containsKey(token)) {
            return params.get(token);
        }
        if (token.startsWith("'") && token.endsWith("'")) {
            return token.substring(1, token.length() - 1);
        }
        return new java.math.BigDecimal(token);
    }

    /** Groups the remaining rows by the fields; the aggregates are added on the result. */
    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(new ArrayList<>(rows.subList(position, rows.size())), fields, groupFields);
    }

    /** A copy with one more column: the value of a field of the row, or a literal (number or quoted text). */
    public DataSet addField(String expression, String alias) {
        int source = fields.indexOf(expression);
        Object literal = null;
        if (source < 0) {
            String e = expression.trim();
            literal = e.startsWith("'") ? e.substring(1, e.length() - 1) : (Object) new java.math.BigDecimal(e).intValue();
        }
        List<String> newFields = new ArrayList<>(fields);
        newFields.add(alias);
        List<Object[]> newRows = new ArrayList<>();
        for (Object[] row : rows.subList(position, rows.size())) {
            Object[] r = java.util.Arrays.copyOf(row, row.length + 1);
            r[row.length] = source < 0 ? literal : row[source];
            newRows.add(r);
        }
        return new DataSet(newFields, newRows);
    }
}
