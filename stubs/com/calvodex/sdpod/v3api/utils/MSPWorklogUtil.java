// Stand-in for the help desk's work log utility: the work log types, WorkLogTypeDefinition rows
// (WORKLOGTYPEID, NAME) of the in-memory store.
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.MemoryStore;
import com.adventnet.persistence.Row;

import java.util.HashMap;

public class MSPWorklogUtil {

    private static final MSPWorklogUtil INSTANCE = new MSPWorklogUtil();

    public static MSPWorklogUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Id -> name.
     */
    public HashMap<Long, String> getAllWorkLogTypes() {
        HashMap<Long, String> types = new HashMap<>();
        for (Row row : MemoryStore.getInstance().getRows("WorkLogTypeDefinition")) {
            types.put((Long) row.get("WORKLOGTYPEID"), (String) row.get("NAME"));
        }
        return types;
    }

    /**
     * Name -> id.
     */
    public HashMap<String, Long> getAllWorkLogTypesRevMap() {
        HashMap<String, Long> types = new HashMap<>();
        getAllWorkLogTypes().forEach((id, name) -> types.put(name, id));
        return types;
    }
}
