// Stand-in for the help desk's project configuration utility: project statuses are ProjectStatus rows
// (STATUSID, NAME) of the in-memory store.
package com.calvodex.servicedesk.project.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

public class ProjectConfigUtil {

    private static final ProjectConfigUtil INSTANCE = new ProjectConfigUtil();

    public static ProjectConfigUtil getInstance() {
        return INSTANCE;
    }

    public Long getProjectStatusID(String statusName) {
        return (Long) DBUtilities.getInstance().getResultObject("ProjectStatus", new Criteria(Column.getColumn("ProjectStatus", "NAME"), statusName, 0), "STATUSID");
    }
}
