// Stand-in for the help desk's server data manager: the product name (from the help desk's resource
// file) and the build kind, never a demo build here.
package com.adventnet.servicedesk.server.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class SDDataManager {

    private static final SDDataManager INSTANCE = new SDDataManager();

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    public String getProductName(HttpServletRequest request) {
        return new SDResourceBundle(request).getString("sdp.product.name");
    }

    public boolean isDemoBuild() {
        return false;
    }
}
