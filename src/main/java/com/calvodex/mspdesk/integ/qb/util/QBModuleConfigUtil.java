package com.calvodex.mspdesk.integ.qb.util;

import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;

import java.util.HashMap;

public class QBModuleConfigUtil {

	private static QBModuleConfigUtil configUtil = new QBModuleConfigUtil();

	public static QBModuleConfigUtil getInstance() {
		return configUtil;
	}

	/**
	 * The help desk's work log types, id to name.
	 */
	public HashMap getWorklogTypes() throws Exception {
		return MSPWorklogUtil.getInstance().getAllWorkLogTypes();
	}
}
