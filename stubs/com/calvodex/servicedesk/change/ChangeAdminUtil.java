// Stand-in for the help desk's change admin utility: change stages are Change_StageDefinition rows
// (STAGEID, NAME) and their statuses Change_StatusDefinition rows (STATUSID, STAGEID, NAME) of the
// in-memory store.
package com.calvodex.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

public class ChangeAdminUtil {

    private static final ChangeAdminUtil INSTANCE = new ChangeAdminUtil();

    public static ChangeAdminUtil getInstance() {
        return INSTANCE;
    }

    public Long getStageId(String stageName) {
        return (Long) DBUtilities.getInstance().getResultObject("Change_StageDefinition", new Criteria(Column.getColumn("Change_StageDefinition", "NAME"), stageName, 0), "STAGEID");
    }

    public Long getStatusId(Long stageId, String statusName) {
        Criteria criteria = new Criteria(Column.getColumn("Change_StatusDefinition", "STAGEID"), stageId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("Change_StatusDefinition", "NAME"), statusName, 0));
        return (Long) DBUtilities.getInstance().getResultObject("Change_StatusDefinition", criteria, "STATUSID");
    }
}
