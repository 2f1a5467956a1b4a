/*
 * Serves an Android package for a requested application. GET and POST both go through service. It
 * needs an app ID from getAppID with no "..", '/' or '\', plus a non-null "type" parameter; if
 * either is missing or invalid, nothing is written. For a valid request it sets the APK content
 * type and builds the path from getApplocation, adding the LOCATION_ANDROID init parameter and a
 * fixed file name only when type equals ANDROID_TYPE. It then streams the file with
 * writeFileToResponse and logs one info line of fields joined by '|'.
 */
package com.solvavo.middleware.application.download;

import com.solvavo.middleware.common.DownloadNDCBuilder;
import com.solvavo.middleware.common.NDCBuilder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Extends {@link GenericDownloadServlet} to provide OTA download for Android
 * 
 */
public class APKDownloadServlet extends GenericDownloadServlet {

	/** The logger. */
	private static final Logger logger = Logger.getLogger(APKDownloadServlet.class);

	/** The ndc builder. */
	private NDCBuilder ndcBuilder = new DownloadNDCBuilder();

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		service(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		service(request, response);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String appID = getAppID(request);
		if (logger.isDebugEnabled()) {
			logger.debug("Request Received for downloading the application : " + appID);
		}
		String type = request.getParameter("type");

		// the application ID must not leave the application directory
		if (appID != null && appID.indexOf("..") == -1 && appID.indexOf('/') == -1 && appID.indexOf('\\') == -1
				&& type != null) {
			response.setContentType("application/vnd.android.package-archive");

			String location = getApplocation(appID);
			// Only ANDROID_TYPE extends the path, giving app location + init parameter +
			// "luavmandroid.apk"; any other non-null type streams the bare app location.
			if (type.equals(ANDROID_TYPE)) {
				String androidLocation = this.getServletContext().getInitParameter(LOCATION_ANDROID);
				location = location + androidLocation + "luavmandroid.apk";
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Reading the JAR file from the location : " + location);
			}
			// The file is written before the NDC log line, and that line's failures are caught, so
			// logging cannot affect the download.
			writeFileToResponse(response, location);

			// NDC information
			try {
				String ndc = ndcBuilder.buildNDC(request);
				// Null values are replaced (empty, or "NA" for the user agent) so every log line
				// keeps its five '|'-separated fields in place.
				ndc = ndc != null ? ndc : "";

				// Device Info
				String deviceID = request.getParameter(DEVICEID_PARAM);
				deviceID = deviceID != null ? deviceID : "";

				// Device Type
				String userAgent = request.getHeader("user-agent");
				userAgent = userAgent != null ? userAgent : "NA";

				logger.info(type + "|" + appID + "|" + deviceID + "|" + userAgent + "|" + ndc);
			} catch (Throwable e) {
				logger.error("Error ", e);
			}
		}
	}
}
