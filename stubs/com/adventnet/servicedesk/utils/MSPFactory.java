// Stand-in for the help desk's factory of MSP utilities.
package com.adventnet.servicedesk.utils;

import com.adventnet.mspdesk.util.MSPDeskUtil;

public class MSPFactory {

    public static MSPDeskUtil getMSPDeskUtil() {
        return MSPDeskUtil.getInstance();
    }
}
