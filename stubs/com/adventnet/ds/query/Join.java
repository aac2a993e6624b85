// Stand-in for the help desk's query join: base table columns equal to referenced table columns;
// type 2 is an inner join, 1 a left outer join.
package com.adventnet.ds.query;

public class Join {

    final String baseTable;
    final String refTable;
    final String[] baseColumns;
    final String[] refColumns;
    final int type;

    public Join(String baseTable, String refTable, String[] baseColumns, String[] refColumns, int type) {
        this.baseTable = baseTable;
        this.refTable = refTable;
        this.baseColumns = baseColumns;
        this.refColumns = refColumns;
        this.type = type;
    }
}
