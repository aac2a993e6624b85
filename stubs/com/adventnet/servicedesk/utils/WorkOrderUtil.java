// Stand-in for the help desk's request utility: a system error notification is logged and kept as a
// SystemNotification row (TITLE, DESCRIPTION, CREATEDTIME) of the in-memory store.
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.MemoryStore;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil {

    private static final Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    private static final WorkOrderUtil INSTANCE = new WorkOrderUtil();

    public static WorkOrderUtil getInstance() {
        return INSTANCE;
    }

    public void notifySystemError(String title, String content) {
        logger.log(Level.WARNING, "{0}: {1}", new Object[]{title, content});
        Row notification = new Row("SystemNotification");
        notification.set("TITLE", title);
        notification.set("DESCRIPTION", content);
        notification.set("CREATEDTIME", System.currentTimeMillis());
        MemoryStore.getInstance().addRow(notification);
    }
}
