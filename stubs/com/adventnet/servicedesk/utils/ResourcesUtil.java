// Stand-in for the help desk's resources utility: saves additions and updates to the in-memory store.
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.MemoryStore;

public class ResourcesUtil {

    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    public DataObject constructDataObject() {
        return new DataObject();
    }

    public void add(DataObject dataObject) {
        MemoryStore.getInstance().add(dataObject);
    }

    public void update(DataObject dataObject) {
        MemoryStore.getInstance().update(dataObject);
    }

    public void update(UpdateQueryImpl query) {
        query.execute();
    }
}
