// Stand-in for the platform's forward-only data set; holds the query's rows.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
    private final List<Row> rows;
    private int position;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean isEmpty() { return rows.isEmpty(); }

    @Override
    public boolean hasNext() { return position < rows.size(); }

    @Override
    public Row next() { return rows.get(position++); }

    @Override
    public Iterator<Row> iterator() { return this; }

    /**
     * Close does nothing in this stub, whereas the platform's data set releases its resources.
     */
    @Override
    public void close() {
    }
}
