// Stand-in for the help desk's DataObject: the rows of each table read by one query (copies of the
// stored rows), how they were joined, and the rows added or marked for update before they are saved.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataObject {

    final Map<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
    private final List<Map<String, Row>> joined = new ArrayList<Map<String, Row>>();
    final Set<Row> updated = Collections.newSetFromMap(new IdentityHashMap<Row, Boolean>());

    public DataObject() {
    }

    // joined: the stored rows of each result, table -> row.
    public DataObject(List<Map<String, Row>> joinedRows) {
        Map<Row, Row> copies = new IdentityHashMap<Row, Row>();
        for (Map<String, Row> stored : joinedRows) {
            Map<String, Row> result = new LinkedHashMap<String, Row>();
            for (Map.Entry<String, Row> e : stored.entrySet()) {
                Row copy = copies.get(e.getValue());
                if (copy == null) {
                    copy = e.getValue().copy();
                    copy.origin = e.getValue();
                    copies.put(e.getValue(), copy);
                    rows(e.getKey()).add(copy);
                }
                result.put(e.getKey(), copy);
            }
            joined.add(result);
        }
    }

    private List<Row> rows(String table) {
        return tables.computeIfAbsent(table, t -> new ArrayList<Row>());
    }

    public Iterator<Row> getRows(String table) {
        return new ArrayList<Row>(rows(table)).iterator();
    }

    public Row getRow(String table) {
        List<Row> list = rows(table);
        return list.isEmpty() ? null : list.get(0);
    }

    public Row getRow(String table, Criteria criteria) {
        for (Row row : rows(table)) {
            if (criteria == null || criteria.matches(row)) {
                return row;
            }
        }
        return null;
    }

    public Row getRow(String table, Row row) {
        for (Map<String, Row> result : joined) {
            if (row != null && same(result.get(row.getTableName()), row) && result.get(table) != null) {
                return result.get(table);
            }
        }
        return null;
    }

    public void addRow(Row row) {
        MemoryStore.getInstance().assignId(row, rows(row.getTableName()));
        rows(row.getTableName()).add(row);
    }

    public void updateRow(Row row) {
        updated.add(row);
    }

    public boolean isEmpty() {
        for (List<Row> list : tables.values()) {
            if (!list.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public void merge(DataObject other) {
        for (Map.Entry<String, List<Row>> e : other.tables.entrySet()) {
            List<Row> list = rows(e.getKey());
            for (Row row : e.getValue()) {
                if (!contains(list, row)) {
                    list.add(row);
                }
            }
        }
        joined.addAll(other.joined);
        updated.addAll(other.updated);
    }

    private static boolean contains(List<Row> list, Row row) {
        for (Row r : list) {
            if (same(r, row)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Row a, Row b) {
        return a == b || (a != null && a.origin != null && a.origin == b.origin);
    }

    public void sortRows(String table, SortColumn[] sortColumns) {
        rows(table).sort((a, b) -> {
            for (SortColumn sortColumn : sortColumns) {
                int result = sortColumn.compare(a, b);
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        });
    }
}
