// Stand-in for the help desk's select query: a base table, joins, criteria and the selected tables,
// evaluated on the in-memory store.
package com.adventnet.ds.query;

import com.adventnet.persistence.MemoryStore;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectQueryImpl {

    private final String tableName;
    private final List<Join> joins = new ArrayList<Join>();
    private final Set<String> selectedTables = new LinkedHashSet<String>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.tableName = table.tableName;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void addSelectColumn(Column column) {
        selectedTables.add(column.tableName);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    // The stored rows of each result (table -> row), only of the selected tables when any are named.
    public List<Map<String, Row>> select() {
        MemoryStore store = MemoryStore.getInstance();
        List<Map<String, Row>> results = new ArrayList<Map<String, Row>>();
        synchronized (store) {
            for (Row row : store.getRows(tableName)) {
                Map<String, Row> result = new LinkedHashMap<String, Row>();
                result.put(tableName, row);
                results.add(result);
            }
            for (Join join : joins) {
                List<Map<String, Row>> next = new ArrayList<Map<String, Row>>();
                for (Map<String, Row> result : results) {
                    Row base = result.get(join.baseTable);
                    boolean found = false;
                    for (Row ref : store.getRows(join.refTable)) {
                        if (base != null && joins(base, ref, join)) {
                            Map<String, Row> joined = new LinkedHashMap<String, Row>(result);
                            joined.put(join.refTable, ref);
                            next.add(joined);
                            found = true;
                        }
                    }
                    if (!found && join.type == 1) {
                        next.add(result);
                    }
                }
                results = next;
            }
        }
        results.removeIf(result -> criteria != null && !criteria.matches(result));
        if (!selectedTables.isEmpty()) {
            for (Map<String, Row> result : results) {
                result.keySet().retainAll(selectedTables);
            }
        }
        return results;
    }

    private static boolean joins(Row base, Row ref, Join join) {
        for (int i = 0; i < join.baseColumns.length; i++) {
            Object a = base.get(join.baseColumns[i]);
            Object b = ref.get(join.refColumns[i]);
            if (a == null || b == null || Criteria.compare(a, b) != 0) {
                return false;
            }
        }
        return true;
    }
}
