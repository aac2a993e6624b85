// Stand-in for the help desk's request utility: request and problem statuses are StatusDefinition rows
// (STATUSID, STATUSNAME) of the in-memory store.
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

public class HdServiceDeskUtil {

    private static final HdServiceDeskUtil INSTANCE = new HdServiceDeskUtil();

    public static HdServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    public Long getStatusID(String statusName) {
        return (Long) DBUtilities.getInstance().getResultObject("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), statusName, 0), "STATUSID");
    }
}
