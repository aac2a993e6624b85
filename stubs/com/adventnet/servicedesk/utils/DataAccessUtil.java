// Stand-in for the help desk's data access utility: reads from the in-memory store.
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;

public class DataAccessUtil {

    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject constructDataObject() {
        return new DataObject();
    }

    public DataObject get(SelectQueryImpl query) {
        return new DataObject(query.select());
    }

    public DataObject get(String tableName, Criteria criteria) {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tableName));
        query.setCriteria(criteria);
        return get(query);
    }
}
