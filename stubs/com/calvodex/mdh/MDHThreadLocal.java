// Stand-in for the help desk's per-thread multi-help-desk state: the help desk a thread works in,
// additional flags, and the user it acts for (the logged-in user).
package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Map;

public class MDHThreadLocal {

    private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();
    private static final ThreadLocal<Map<String, String>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

    public static void setHelpdeskId(Long helpdeskId) {
        HELPDESK.set(helpdeskId);
    }

    public static Long getHelpdesk() {
        return HELPDESK.get();
    }

    /**
     * A null value removes the flag.
     */
    public static void setAdditionalInfo(String key, String value) {
        if (value == null) {
            ADDITIONAL_INFO.get().remove(key);
        } else {
            ADDITIONAL_INFO.get().put(key, value);
        }
    }

    public static Long getUserId() {
        return ServiceDeskUtil.getInstance().getUserId();
    }
}
