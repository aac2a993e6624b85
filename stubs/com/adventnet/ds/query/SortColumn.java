// Stand-in for the help desk's sort column: orders rows by one column, nulls first.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import java.util.Comparator;

public class SortColumn implements Comparator<Row> {

    private final String columnName;
    private final boolean ascending;

    public SortColumn(String tableName, String columnName, boolean ascending) {
        this.columnName = columnName;
        this.ascending = ascending;
    }

    @Override
    public int compare(Row a, Row b) {
        Object x = a.get(columnName);
        Object y = b.get(columnName);
        int result = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : Criteria.compare(x, y));
        return ascending ? result : -result;
    }
}
