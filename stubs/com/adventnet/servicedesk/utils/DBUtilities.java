// Stand-in for the help desk's database utilities: reads one value from the in-memory store.
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;

public class DBUtilities {

    private static final DBUtilities INSTANCE = new DBUtilities();

    public static DBUtilities getInstance() {
        return INSTANCE;
    }

    // The column of the first row of the table matching the criteria, or null.
    public Object getResultObject(String tableName, Criteria criteria, String columnName) {
        Row row = DataAccessUtil.getInstance().get(tableName, criteria).getRow(tableName);
        return row == null ? null : row.get(columnName);
    }
}
