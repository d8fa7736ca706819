// Stand-in of the host platform: a query result read into memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();
    private int position;

    public static DataSet of(List<Map<String, Object>> maps) {
        DataSet ds = new DataSet();
        for (Map<String, Object> m : maps) {
            ds.rows.add(new Row(m));
        }
        return ds;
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
        return rows.get(position++);
    }

    public DataSet distinct() {
        DataSet ds = new DataSet();
        LinkedHashSet<Map<String, Object>> seen = new LinkedHashSet<>();
        for (int i = position; i < rows.size(); i++) {
            if (seen.add(rows.get(i).toMap())) {
                ds.rows.add(rows.get(i));
            }
        }
        return ds;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
