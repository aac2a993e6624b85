// Stand-in for the help desk's query table reference.
package com.adventnet.ds.query;

public class Table {

    final String tableName;

    private Table(String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }
}
