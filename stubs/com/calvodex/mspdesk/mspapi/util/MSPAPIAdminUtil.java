// Stand-in for the help desk's MSP API admin utility: the requester fields an integration can map
// to, as MSPRequesterDataReceiver.setFields takes them.
package com.calvodex.mspdesk.mspapi.util;

import java.util.Arrays;
import java.util.HashSet;

public class MSPAPIAdminUtil {

    private static final MSPAPIAdminUtil INSTANCE = new MSPAPIAdminUtil();

    public static MSPAPIAdminUtil getInstance() {
        return INSTANCE;
    }

    public HashSet getRequesterFields(String product) {
        return new HashSet<>(Arrays.asList("First Name", "Full Name", "Middle Name", "Last Name", "Job title", "Description", "E-Mail", "Phone", "Mobile",
                "Domain Name", "Login Name", "User Password", "EmployeeID", "Service Request Approver", "Department Name", "Site", "Account Id",
                "Account Name", "RequesterId", "IsVIPUser"));
    }
}
