// Stand-in for the help desk's notification utility: the web address the help desk is reached at,
// system property "helpdesk.weburl", else http://localhost:8080 (the Jetty the war runs in).
package com.adventnet.servicedesk.helpdesk.util;

public class HdNotificationUtil {

    private static final HdNotificationUtil INSTANCE = new HdNotificationUtil();

    public static HdNotificationUtil getInstance() {
        return INSTANCE;
    }

    public String getWebURL() {
        return System.getProperty("helpdesk.weburl", "http://localhost:8080");
    }
}
