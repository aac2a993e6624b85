// Stand-in for the help desk's service desk utility. The user is the administrator (the UserDefinition
// row with LOGIN_NAME "administrator") with the roles of system property "helpdesk.roles" (comma list,
// default SDAdmin); the enabled modules are those of system property "helpdesk.modules" (comma list,
// default ServiceCatalog,Product; "Site" for sites). The license is not an SCP one.
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class ServiceDeskUtil {

    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    public static boolean isSCPLicense() {
        return false;
    }

    public boolean isUserContainsRole(String role) {
        return Arrays.asList(System.getProperty("helpdesk.roles", "SDAdmin").split("\\s*,\\s*")).contains(role);
    }

    public String getLoginName() {
        return "administrator";
    }

    public Long getUserId() {
        return (Long) DBUtilities.getInstance().getResultObject("UserDefinition", new Criteria(Column.getColumn("UserDefinition", "LOGIN_NAME"), getLoginName(), 0), "USERID");
    }

    /**
     * The time in the user's date format; defaultValue when there is no time (null or negative).
     */
    public String getTimeAsString(Long userId, Long millis, String defaultValue) {
        return millis == null || millis < 0 ? defaultValue : new SimpleDateFormat("MMM d, yyyy hh:mm a").format(new Date(millis));
    }

    public boolean isModuleEnabled(String module) {
        return Arrays.asList(System.getProperty("helpdesk.modules", "ServiceCatalog,Product").split("\\s*,\\s*")).contains(module);
    }

    public boolean isSiteEnabled() {
        return isModuleEnabled("Site");
    }
}
