package com.solvavo.middleware.application.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Serves the device's kbf or KAR file for an appid. When "cav" is passed, it only answers with a
 * status code saying whether a newer app or platform version is deployed.
 */
public class KBFDownloadServlet extends GenericDownloadServlet{
	
	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = Logger.getLogger(KBFDownloadServlet.class);
	
	//Request Parameters to check for if we need to packe for MIDP1
	private static final String MIDP1_PARAM="m1";
	private static final String APPID_SHORT_PARAM="a";
	private static final String CURRENT_APPLICATION_VERSION = "cav";
	private static final String CURRENT_PLATFORM_VERSION = "cpv";
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		//To identify the MWAR file and the KBF file requested
		String appspath = null;
		
		if(logger.isDebugEnabled()) {
			logger.debug("Request Received for downloading kbf");
		}
		
		String appid = request.getParameter(APPID_SHORT_PARAM);
		
		// An invalid appid ends the request with 501 and no body.
		boolean isvlaidappid = DownloadUtils.isValidAppID(appid);
		if(!isvlaidappid) {
			logger.error("Not a valid appid :"+appid);
			response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
			return;
		}else{
			logger.info("KBF_DOWNLOAD_EVENT_APPID_ID="+appid);
		}
		
		String currentVersion = request.getParameter(CURRENT_APPLICATION_VERSION);
		String currentPlatformVersion = request.getParameter(CURRENT_PLATFORM_VERSION);
		
		//Get the current application deployed in apps
		appspath = getApplocation(appid);
		
		//If the App Version is passed, it means that we have to check if a new version is present or not.
		if(currentVersion != null) {
			
			if(logger.isDebugEnabled()) {
				logger.debug("Current Version Passed : "+currentVersion);
			}
			
			//Check if the app.properties in the app/appid/version contains the same version as that of the passed version in the parameter call
			boolean isNewAppVersionAvailable = isNewAppVersionAvailable(appspath, currentVersion);
			// The platform check wins: 505 if the platform version differs, else 200 if the app
			// version matches, else 506. With "cav" present but "cpv" absent, or without the
			// platform keys in app.properties, only the app version is checked.
			boolean isNewPlatformVersionAvailable = isNewPlatformVersionAvailable(appspath, currentPlatformVersion);
			
			if(isNewPlatformVersionAvailable) {
				
				if(logger.isDebugEnabled()) {
					logger.debug("New Platform Version is available for appid "+appid);
				}
				
				response.setStatus(HttpServletResponse.SC_HTTP_VERSION_NOT_SUPPORTED);
			}else if(!isNewAppVersionAvailable) {
				//Same App Version, we do not want to do anything
				
				if(logger.isDebugEnabled()) {
					logger.debug("New Application Version is not available for appid "+appid);
				}
				
				response.setStatus(HttpServletResponse.SC_OK);
			}else{
				//New App Version is available, we want to send some response back
				if(logger.isDebugEnabled()) {
					logger.debug("New Application Version is available for appid "+appid);
				}
				
				// 506 has no named constant in HttpServletResponse; here it means a new app
				// version is deployed.
				response.setStatus(506);
			}
			// Version-check requests never stream a file.
			return;
		}
		
		String type = request.getParameter("type");
		
		if(logger.isDebugEnabled()) {
			logger.debug("Type of request : "+type);
		}
		
		// "type" is matched ignoring case, while format "KAR" must match exactly. A null or
		// unknown type, and "chunked", all resolve to konyapp.kbf.
		if(type != null && type.equalsIgnoreCase("iphone")) {
			
			//For iPhone
			String format=request.getParameter("format");
			if(format!=null && "KAR".equals(format)) {
				appspath = appspath + "/kbf/konyappiphone.KAR";
			}else{
				appspath = appspath + "/kbf/konyappiphone.kbf";
			}
			
		}else if(type != null && type.equalsIgnoreCase("ipad")) {
			
			//For iPad
			String format=request.getParameter("format");
			if(format!=null && "KAR".equals(format)) {
				appspath = appspath + "/kbf/konyappipad.KAR";
			}else{
				appspath = appspath + "/kbf/konyappipad.kbf";
			}
			
		}else if(type != null && type.equalsIgnoreCase("win")) {
			
			//For Windows
			appspath = appspath + "/kbf/konyappwin.kbf";
			
		}else if(type != null && type.equalsIgnoreCase("bb")) {
			
			//For Blackberry
			appspath = appspath + "/kbf/konyappbb.kbf";
			
		}else if(type != null && type.equalsIgnoreCase("android")) {
			
			//For Android
			appspath = appspath + "/kbf/konyappandroid.kbf";
			
		}else if(type != null && !type.equalsIgnoreCase("chunked")) {
				
				//Default KBF File
				appspath = appspath + "/kbf/konyapp.kbf";
		}else{
			
			//Default KBF File
			appspath = appspath + "/kbf/konyapp.kbf";
			
		}
		
		//Check if the request for the chunked data is being made
		if(type != null && type.equalsIgnoreCase("chunked")){
			if(logger.isDebugEnabled()) {
				logger.debug("Writing the chunked file to response at : "+appspath);
			}
			// Only "chunked" uses the request-aware chunk writer; every other type gets the whole
			// file.
			writeFileChunkToResponse(request, response, appspath);
		}else{
			//For All Devices Writing the KBF File
			writeFileToResponse(response, appspath);
		}
	}
	
	/**
	 * True only when app.version exists and, with dots removed, differs from currentVersion
	 * ignoring case. For example, "1.2.3" becomes "123" and matches cav "123". A read error or
	 * missing key gives false.
	 */
	private boolean isNewAppVersionAvailable(String appPath, String currentVersion) {
		
		File file = new File(appPath+"/version/app.properties");
		
		if(logger.isDebugEnabled()) {
			logger.debug("Checking if the properties file : "+file.getAbsolutePath()+" exists");
		}
		
		// A missing file, or a directory of that name, returns false.
		if(file.exists() && !file.isDirectory()) {
			
			if(logger.isDebugEnabled()) {
				logger.debug("Loading the properties file : "+file.getAbsolutePath());
			}
			
			//Load the propertis file
			Properties appProperties = new Properties();
			
			FileInputStream fis = null;
			
			try {
				fis = new FileInputStream(file);
				appProperties.load(fis);
			}catch (IOException e) {
				logger.error("Error loading the app.properties", e);
				return false;
			}finally{
				if(fis != null) {
					try {
						fis.close();
					} catch (IOException ex) {
						logger.error(ex.getMessage());
					}
				}
			}
			
			String latestAppVersion = appProperties.getProperty("app.version");
			
			
			if(logger.isDebugEnabled()) {
				logger.debug("Latest App Version in the properties file :"+latestAppVersion);
			}
			if(latestAppVersion != null) {
				latestAppVersion = latestAppVersion.replace(".", "");
				return !latestAppVersion.equalsIgnoreCase(currentVersion);
			}
		
		}else{
			return false;
		}
		return false;
	}

	/**
	 * Compares platform.version + "." + build with dots removed. For example, "5.0" and build "12"
	 * give "5012". Without a current version or either key there is nothing to compare: false.
	 */
	private boolean isNewPlatformVersionAvailable(String appPath, String currentVersion) {
		
		File file = new File(appPath+"/version/app.properties");
		
		if(logger.isDebugEnabled()) {
			logger.debug("Checking if the properties file : "+file.getAbsolutePath()+" exists");
		}
		
		if(file.exists() && !file.isDirectory()) {
			
			if(logger.isDebugEnabled()) {
				logger.debug("Loading the properties file : "+file.getAbsolutePath());
			}
			
			//Load the propertis file
			Properties appProperties = new Properties();
			
			FileInputStream fis = null;
			
			try {
				fis = new FileInputStream(file);
				appProperties.load(fis);
			}catch (IOException e) {
				logger.error("Error loading the app.properties", e);
				return false;
			}finally{
				if(fis != null) {
					try {
						fis.close();
					} catch (IOException ex) {
						logger.error(ex.getMessage());
					}
				}
			}
			
			String latestPlatformVersion = appProperties.getProperty("platform.version");
			
			String latestBuild = appProperties.getProperty("build");
			
			if(currentVersion == null || latestPlatformVersion == null || latestBuild == null) {
				return false;
			}
			
			latestPlatformVersion = latestPlatformVersion + "."+latestBuild;
			
			if(logger.isDebugEnabled()) {
				logger.debug("Latest App Version in the properties file :"+latestPlatformVersion);
			}
			
			latestPlatformVersion = latestPlatformVersion.replace(".", "");
			
			return !latestPlatformVersion.equalsIgnoreCase(currentVersion);
		
		}else{
			return false;
		}
	}

}
