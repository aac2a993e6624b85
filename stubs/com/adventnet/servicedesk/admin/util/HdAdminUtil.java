// Stand-in for the help desk's admin configuration utility, for the "worklogType" configuration:
// work log types are WorkLogTypeDefinition rows (WORKLOGTYPEID, NAME, DESCRIPTION) of the in-memory
// store. Each call answers a DataObject holding the type's row with those columns in that order.
package com.adventnet.servicedesk.admin.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.MemoryStore;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;

public class HdAdminUtil {

    private static final String WORKLOG_TYPE_TABLE = "WorkLogTypeDefinition";
    private static final HdAdminUtil INSTANCE = new HdAdminUtil();

    public static HdAdminUtil getInstance() {
        return INSTANCE;
    }

    public DataObject addAdminConfiguration(String configuration, String name, String description) throws Exception {
        checkConfiguration(configuration);
        if (name == null || MSPWorklogUtil.getInstance().getAllWorkLogTypesRevMap().containsKey(name)) {
            throw new Exception("A work log type needs a name of its own: " + name);
        }
        Row row = new Row(WORKLOG_TYPE_TABLE);
        row.set("NAME", name);
        row.set("DESCRIPTION", description);
        return toDataObject(MemoryStore.getInstance().addRow(row));
    }

    /**
     * isDefault is the flag the caller passes ("false"); this stand-in does not keep it.
     */
    public DataObject updateAdminConfiguration(String configuration, String id, String name, String description, String isDefault) throws Exception {
        checkConfiguration(configuration);
        for (Row row : MemoryStore.getInstance().getRows(WORKLOG_TYPE_TABLE)) {
            if (id.equals(String.valueOf(row.get("WORKLOGTYPEID")))) {
                row.set("NAME", name);
                row.set("DESCRIPTION", description);
                return toDataObject(row);
            }
        }
        throw new Exception("No work log type with id " + id);
    }

    private void checkConfiguration(String configuration) throws Exception {
        if (!"worklogType".equals(configuration)) {
            throw new Exception("Unsupported admin configuration " + configuration);
        }
    }

    private DataObject toDataObject(Row stored) {
        Row row = new Row(WORKLOG_TYPE_TABLE);
        for (String column : new String[]{"WORKLOGTYPEID", "NAME", "DESCRIPTION"}) {
            row.set(column, stored.get(column));
        }
        DataObject dataObject = new DataObject();
        dataObject.addRow(row);
        return dataObject;
    }
}
