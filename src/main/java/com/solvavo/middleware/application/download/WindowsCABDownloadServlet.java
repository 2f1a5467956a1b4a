/*
 * Serves a Windows install package for an application: a XAP for the windows7 platform, otherwise
 * a CAB. The path joins the application's location with a Windows path taken from the servlet
 * context settings, whose {appid} and {platform} placeholders are filled from the request. The
 * inherited writer then streams the file, and a pipe-separated download line is logged.
 */
package com.solvavo.middleware.application.download;

import com.solvavo.middleware.common.DownloadNDCBuilder;
import com.solvavo.middleware.common.NDCBuilder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WindowsCABDownloadServlet extends GenericDownloadServlet{
	
	private static final Logger logger = Logger.getLogger(WindowsCABDownloadServlet.class);
	private NDCBuilder ndcBuilder= new DownloadNDCBuilder();
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String platform = request.getParameter("p");
		
		if("windows7".equals(platform)) {
			response.setContentType("application/xap");
		}else{
			response.setContentType("application/cab");
		}
		// Per the servlet API, flushBuffer commits the response, so the content type and status
		// are sent before any check below; the early returns for a missing app ID or a bad
		// platform therefore end with an empty body.
		response.flushBuffer();
		
		String appID = getAppID(request);
		String deviceID= request.getParameter(DEVICEID_PARAM);
		String userAgent = request.getHeader("User-Agent");
		
		if(logger.isDebugEnabled()) {
			logger.debug("Request Received for downloading the application : "+appID+" Device ID : "+deviceID+" platform : "+platform);
		}
		
		
		if(appID != null) {
			
			if(logger.isDebugEnabled()) {
				logger.debug("App ID : "+appID);
			}
			
			//Get the app location
			String location = getApplocation(appID);
			
			String windowsLocation = getServletContext().getInitParameter(LOCATION_WINDOWS);
			
			if(logger.isDebugEnabled()) {
				logger.debug("Base Windows Location : "+windowsLocation);
			}
			
			// The platform is substituted into a file path, so it must be given and stay a single
			// segment.
			if(platform == null || !isSinglePathSegment(platform)) {
				logger.error("Not a valid platform : "+platform);
				return;
			}
			
			// The pieces are joined with no separator, so the configured Windows path must end
			// with one; for example, with platform "wm65", "{platform}" becomes "wm65" and
			// "konyapi.cab" is appended directly after it.
			location = location+windowsLocation;
			location = location.replace("{appid}", appID);
			location = location.replace("{platform}", platform);
			
			if("windows7".equals(platform)){
				location = location+"WP7.xap";
			}else{
				location = location+"konyapi.cab";
			}
			
			if(logger.isDebugEnabled()) {
				logger.debug("Writing the file "+location+" to response");
			}
			
			//Get the Windows CAB File and write them to the response
			writeFileToResponse(response, location);
			
			//Write the logs
			try {
				// Logging runs only after the file is written, and any exception from building the
				// NDC is caught so it cannot affect the download; a null NDC or device ID is
				// logged as an empty field.
				String ndc = this.ndcBuilder.buildNDC(request);
				ndc = ndc !=null ? ndc: "";
				deviceID = deviceID != null ? deviceID : "";
				logger.info("windows|"+appID+"|"+deviceID+"|"+userAgent+"|"+ndc);
			} catch (Exception e) {
				logger.error("Error ", e);
			}
		}
	}
	
	/**
	 * Rejects any forward slash, backslash or "..", so "../x" and "a/b" fail while "windows7"
	 * passes.
	 */
	private static boolean isSinglePathSegment(String value) {
		return value.indexOf('/') < 0 && value.indexOf('\\') < 0 && !value.contains("..");
	}

}
