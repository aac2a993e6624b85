// Stand-in for the help desk's update query: sets columns of the stored rows of one table that
// match the criteria.
package com.adventnet.ds.query;

import com.adventnet.persistence.MemoryStore;
import com.adventnet.persistence.Row;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl {

    private final String tableName;
    private final Map<String, Object> updates = new LinkedHashMap<String, Object>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setUpdateColumn(String column, Object value) {
        updates.put(column, value);
    }

    // Applies the update to the store; answers the number of rows changed.
    public int execute() {
        MemoryStore store = MemoryStore.getInstance();
        int count = 0;
        synchronized (store) {
            for (Row row : store.getRows(tableName)) {
                if (criteria == null || criteria.matches(row)) {
                    updates.forEach(row::set);
                    count++;
                }
            }
        }
        return count;
    }
}
