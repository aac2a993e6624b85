package com.calvodex.mspdesk.integ;

import com.calvodex.mspdesk.integ.IntegrationUtil.IntegrationSoftware;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log of the integrations, each message tagged with its software. Level 1 is informational,
 * higher levels are detail.
 */
public class IntegLogger {

	private static Logger logger = Logger.getLogger(IntegLogger.class.getName());

	public static void log(IntegrationSoftware software, int level, String message) {
		logger.log(level > 1 ? Level.FINE : Level.INFO, software + " :" + message);
	}
}
