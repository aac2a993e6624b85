// Stand-in for the help desk's persistence row: one row of a table, columns kept in the order they were set.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Row {

    private final String tableName;
    Map<String, Object> values = new LinkedHashMap<String, Object>();
    // The stored row this copy was read from (null for a row not read from the store).
    Row origin;

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String column, Object value) {
        values.put(column, value);
    }

    public Object get(String column) {
        return values.get(column);
    }

    public Object get(int index) {
        return new ArrayList<Object>(values.values()).get(index - 1);
    }

    Row copy() {
        Row row = new Row(tableName);
        row.values.putAll(values);
        return row;
    }

    // An assigned id becomes the first column, as in the table's definition.
    void setId(String column, Object value) {
        Map<String, Object> old = values;
        old.remove(column);
        values = new LinkedHashMap<String, Object>();
        values.put(column, value);
        values.putAll(old);
    }
}
