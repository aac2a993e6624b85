// Stand-in for the help desk's security utility: strips what could lead a name out of its folder.
package com.calvodex.servicedesk.security;

public class SecurityUtil {

    private static final SecurityUtil INSTANCE = new SecurityUtil();

    public static SecurityUtil getInstance() {
        return INSTANCE;
    }

    /**
     * "../Xero" and "Xe/ro" both give "Xero"; null stays null.
     */
    public String removeDirectoryTraversalChars(String name) {
        return name == null ? null : name.replaceAll("\\.\\.|[/\\\\]", "");
    }
}
