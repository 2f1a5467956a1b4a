/*
 * Serves a BlackBerry JAD descriptor, choosing among file variants per device. service sets the
 * descriptor content type and flushes it, committing the response before the app ID is checked, so
 * an app ID containing "..", '/' or '\' gets an empty body. For a valid ID it sets a trackwheel
 * flag from a request parameter or from the device profile fetched through ClientAPI. It then
 * picks a directory from the type parameter and appends a file name whose prefix or suffix depends
 * on the flag and the type. The file is streamed by writeFileToResponse and one '|'-joined info
 * line is logged.
 */
package com.solvavo.middleware.application.download;

import com.solvavo.commons.vo.Device;
import com.solvavo.devicecentral.client.ClientAPI;
import com.solvavo.middleware.common.DownloadNDCBuilder;
import com.solvavo.middleware.common.NDCBuilder;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Extends {@link GenericDownloadServlet} to provide OTA download of JAD for
 * Blackberry
 * 
 */
public class BlackberryJADDownloadServlet extends GenericDownloadServlet {

	/** The logger. */
	private static final Logger logger = Logger.getLogger(BlackberryJADDownloadServlet.class);

	/** The ndc builder. */
	private NDCBuilder ndcBuilder = new DownloadNDCBuilder();

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		response.setContentType("text/vnd.sun.j2me.app-descriptor");
		response.flushBuffer();
		String appID = getAppID(request);
		if (logger.isDebugEnabled()) {
			logger.debug("Request Received for downloading the application : " + appID);
		}
		String userAgent = request.getHeader("User-Agent");
		String deviceID = request.getParameter(DEVICEID_PARAM);

		// the application ID must not leave the application directory
		if (appID != null && appID.indexOf("..") == -1 && appID.indexOf('/') == -1 && appID.indexOf('\\') == -1) {

			if (logger.isDebugEnabled()) {
				logger.debug("App ID : " + appID);
			}
			// The presence of the trackwheel parameter, with any value, is enough to set the flag.
			boolean isTrackWheel = request.getParameter(BLACKBERRY_TW_JAD_PARAM) != null ? true : false;
			// To check whether the requested device is a track wheel
			if (deviceID != null) {
				ClientAPI client = new ClientAPI();
				int actualDevicID = client.getDeviceIdByRichClientIdentifier(deviceID);
				Device profile = client.getDevice(actualDevicID);
				if (profile != null) {
					String istrackWheel = profile.capabilityMap.get("j2me.bb_istrackwheel");
					if (!(isTrackWheel) && (istrackWheel != null) && (istrackWheel.equalsIgnoreCase("true"))) {
						if (logger.isDebugEnabled())
							logger.debug("Since its Blackberry Trackwheel device setting the appid to : " + appID + "-tw");
						isTrackWheel = true;
					}
				}

			}

			String location = getApplocation(appID);
			String blackberrylocation = null;
			String type = request.getParameter("type");

			// getting blackberry type

			if (logger.isDebugEnabled()) {
				logger.debug("Blackberry Type : " + type);
			}
			boolean isBlackberry41 = false;
			// override the blackberry location in case of bb41 request
			if (type != null && type.equalsIgnoreCase("bb41")) {
				// isBlackberry41 records the bb41 choice so the file-name step below can add the
				// "-41" suffix.
				blackberrylocation = "/blackberry41/";
				isBlackberry41 = true;
			} else {
				blackberrylocation = getServletContext().getInitParameter(LOCATION_BLACKBERRY);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("BlackberryLocation : " + blackberrylocation);
			}
			location = location + blackberrylocation;
			location = location.replace("{appid}", appID);
			// Incase if its blackberry track wheel device add a suffix of -tw to
			// the app id
			if (isTrackWheel) {
				// The checks run in order, so the trackwheel flag wins over every type. With app
				// ID "myapp", type "bb41" and the flag set, the name is "myapp-tw.jad" under
				// "/blackberry41/". Names are appended with no separator, so the directory string
				// has to end with one.
				location = location + appID + "-tw.jad";
			} else if (isBlackberry41) {
				location = location + appID + "-41.jad";
			} else if (type != null && type.equalsIgnoreCase("bblarge")) {
				location = location + "large-" + appID + ".jad";
			} else if (type != null && type.equalsIgnoreCase("bbstorm")) {
				location = location + "storm-" + appID + ".jad";
			} else if (type != null && type.equalsIgnoreCase("bbsmall")) {
				// Only the small variant is checked on disk. If "small-<appID>.jad" is missing,
				// the plain "<appID>.jad" is served instead; large and storm names are used
				// without a check.
				String smallLocation = location + "small-" + appID + ".jad";
				File file = new File(smallLocation);
				if (!file.exists()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Since the file for small device does not exists falling back on normal device");
					}
					location = location + appID + ".jad";
				} else {
					location = smallLocation;
				}
			} else
				location = location + appID + ".jad";

			if (logger.isDebugEnabled()) {
				logger.debug("Writing the file " + location + " to response");
			}
			writeFileToResponse(response, location);

			// NDC information
			try {
				String ndc = ndcBuilder.buildNDC(request);
				ndc = ndc != null ? ndc : "";

				// Device Info
				deviceID = deviceID != null ? deviceID : "";

				// Needed for NDC
				appID = appID != null ? appID : "";

				// Unlike the other fields, the user agent is not defaulted here, so a missing
				// header is logged as "null".
				logger.info("blackberry|" + appID + "|" + deviceID + "|" + userAgent + "|" + ndc);
			} catch (Throwable e) {
				logger.error("Error ", e);
			}
		}
	}
}
