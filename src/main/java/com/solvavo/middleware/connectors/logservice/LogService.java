/*
 * Writes one info log line per call with the request's appID and serviceID parameters, the
 * component name and the elapsed time exactly as the caller passes it.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.controller.DataControllerRequest;

import org.apache.log4j.Logger;

/**
 * Logs how long a component took to serve a request.
 */
public class LogService {

	private static final Logger logger = Logger.getLogger(LogService.class);

	public static void logService(DataControllerRequest request, String component, String elapsedMillis) {
		// A missing parameter appears as "null", because getParameter returns null and string
		// concatenation prints it.
		logger.info("appID=" + request.getParameter("appID") + " serviceID=" + request.getParameter("serviceID")
				+ " component=" + component + " time=" + elapsedMillis);
	}
}
