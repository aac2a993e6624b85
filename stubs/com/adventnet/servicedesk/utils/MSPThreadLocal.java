// Stand-in for the help desk's per-thread resources (e.g. the "FromInteg" flag the integration sets).
package com.adventnet.servicedesk.utils;

import java.util.HashMap;
import java.util.Map;

public class MSPThreadLocal {

    private static final ThreadLocal<Map> RESOURCES = ThreadLocal.withInitial(HashMap::new);

    public static Map get() {
        return RESOURCES.get();
    }
}
