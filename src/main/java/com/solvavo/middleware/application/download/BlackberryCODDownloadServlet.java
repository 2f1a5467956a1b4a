/*
 * Serves a BlackBerry COD module for an application. service sets the COD content type and flushes
 * the buffer first, which commits the response, so a rejected request still gets that header and
 * an empty body. The app ID and the COD parameter must both be free of "..", '/' and '\'. The path
 * is then built from the app location, a BlackBerry directory, an "{appid}" substitution and the
 * COD name. It is streamed by writeFileToResponse and followed by one '|'-joined info log line.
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
 * Extends {@link GenericDownloadServlet} to provide OTA download of COD for
 * Blackberry
 * 
 */

public class BlackberryCODDownloadServlet extends GenericDownloadServlet {

	/** The logger. */
	private static final Logger logger = Logger.getLogger(BlackberryCODDownloadServlet.class);

	/** The ndc builder. */
	private NDCBuilder ndcBuilder = new DownloadNDCBuilder();

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		response.setContentType("application/vnd.rim.cod");
		response.flushBuffer();
		String appID = getAppID(request);
		if (logger.isDebugEnabled()) {
			logger.debug("Request Received for downloading the COD : " + appID);
		}
		String cod = request.getParameter(BLACKBERRY_COD_PARAM);

		// the application ID and the COD name must not leave the application directory
		if (appID != null && appID.indexOf("..") == -1 && appID.indexOf('/') == -1 && appID.indexOf('\\') == -1
				&& cod != null && cod.indexOf("..") == -1 && cod.indexOf('/') == -1
				&& cod.indexOf('\\') == -1) {

			// The COD name may carry "$2d" for a hyphen, e.g. "app$2d1.cod" becomes "app-1.cod";
			// this runs only after the name has passed validation.
			cod = cod.replace("$2d", "-");
			if (logger.isDebugEnabled()) {
				logger.debug("App ID : " + appID);
			}

			String location = getApplocation(appID);
			String blackberrylocation = getServletContext().getInitParameter(LOCATION_BLACKBERRY);
			String type = request.getParameter("type");
			// getting blackberry type
			if (logger.isDebugEnabled()) {
				logger.debug("Blackberry Type : " + type);
			}
			// override the blackberry location in case of bb41 request
			if (type != null && type.equalsIgnoreCase("bb41")) {
				// A "bb41" type, in any case, replaces the LOCATION_BLACKBERRY init parameter with
				// this fixed directory.
				blackberrylocation = "/blackberry41/";
			}
			location = location + blackberrylocation;
			// Any "{appid}" placeholder in the combined location, whether it came from the app
			// location or the BlackBerry directory, becomes the app ID before the COD name is
			// appended.
			location = location.replace("{appid}", appID);
			location = location + "/" + cod;
			if (logger.isDebugEnabled()) {
				logger.debug("Writing the file " + location + " to response");
			}
			writeFileToResponse(response, location);

			// NDC information
			try {
				String ndc = ndcBuilder.buildNDC(request);
				ndc = ndc != null ? ndc : "";

				// Device Info
				String deviceID = request.getParameter(DEVICEID_PARAM);
				deviceID = deviceID != null ? deviceID : "";

				// Device Type
				String userAgent = request.getHeader("user-agent");
				userAgent = userAgent != null ? userAgent : "NA";

				// The first field is always "blackberry"; the type parameter read above is not
				// logged.
				logger.info("blackberry|" + appID + "|" + deviceID + "|" + userAgent + "|" + ndc);
			} catch (Throwable e) {
				logger.error("Error ", e);
			}

		}

	}

}
