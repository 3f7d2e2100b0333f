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

    public DataSet copy() {
        return new DataSet(fields, new ArrayList<>(rows.subList(position, rows.size())));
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
}
