/*
 * Registers the application's property files and one service definition with the app registry,
 * then stores the merged deployment config in the app cache. In self-contained mode it also calls
 * the cache service over HTTP so it reloads the app's services. Inputs are "appconfigobj" and
 * "tempextractdir" from the archive step. unDoStep deletes the application from the registry by
 * id.
 */
package com.solvavo.middleware.admin.deployment;

import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.IKonyAppRegistryWrite;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.registry.vo.AppDeploymentConfig;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.Services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StepRegisterApp implements DeploymentStep {

	private static final Logger logger = Logger.getLogger(StepRegisterApp.class);	
	/**
	 * Read once at class load, so later log-level changes do not affect these debug checks.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();	
	/**
	 * The only mode value that triggers the cache refresh call.
	 */
	private static final String MODE = "selfcontent";

	public String getName() {
		return "RegisterApp";
	}

	public void doStep(HashMap<String, Object> deploymentContext, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String modeParam = request.getParameter("mode");
		if (isDebug) {
		logger.debug("mode value in request param " + modeParam);
		}
		String ipAddress;
		String urlString;
		int httpStatusCode;
		AppDeploymentConfig appConfig = (AppDeploymentConfig) deploymentContext.get("appconfigobj");
		String wapSvcDefFileName = appConfig.getWapSvcDefXMLFileName();
		String smsSvcDefFileName = appConfig.getSmsSvcDefXMLFileName();
		String tempDir = (String) deploymentContext.get("tempextractdir");
		String appId = appConfig.getAppID();

		// registering  SAP Prop files to Reg 
		Map<String, String> sapPropFiles = appConfig.getSapPropertiesFileNames();
		// Maps entry name to absolute extracted path, as recorded by the archive step; absent or
		// empty maps register nothing.
		if (sapPropFiles != null && sapPropFiles.size() != 0) {

			processProps(sapPropFiles);

		}
		// registering  JMS Prop files to Reg 
		Map<String, String> jmsPropFiles = appConfig.getJmsPropertiesFileNames();
		if (jmsPropFiles != null && jmsPropFiles.size() != 0) {

			processProps(jmsPropFiles);

		}

		// With both definition names set only the SMS one is used; with neither, no registry
		// application is added or updated here.
		if (smsSvcDefFileName != null && smsSvcDefFileName.length() > 0) {
			File svcDef = new File(tempDir, smsSvcDefFileName);

			processApp(appId, svcDef.getPath());
		}else if (wapSvcDefFileName != null && wapSvcDefFileName.length() > 0) {
			File svcDefFilePath = new File(tempDir, wapSvcDefFileName);
			
			processApp(appId, svcDefFilePath.getPath());
		}

		KonyAppCache appCache = KonyAppCache.getInstance();
		Object appConfigOld = appCache.getAppConfig(appId);
		if (appConfigOld != null) {
			logger.info("Found existing application with same appid, updating deployment config information");
			// The new config merges in the cached one; what survives is decided by
			// AppDeploymentConfig.merge.
			appConfig.merge((AppDeploymentConfig) appConfigOld);
		}

		KonyAppCache.getInstance().addAppConfig(appId, appConfig);

		/*
		 * ask the cache service to update its service configuration so that
		 * it picks up the new information
		 */

		// getting mode property from Deployment Config reading
		String mode = DeploymentConfig.getInstance().getProperty("config.mode");
		// A request mode of exactly "selfcontent" overrides config.mode; any other request value
		// is ignored, e.g. config.mode "shared" plus mode=selfcontent gives selfcontent.
		String cMode = request.getParameter("mode");
		if (StringUtils.isNotBlank(cMode) && MODE.equals(cMode)) {
			mode = cMode;
		}
		if (isDebug) {
		logger.debug(" config mode property value = " + mode);
		}
		
		if (StringUtils.isNotBlank(mode) && MODE.equals(mode)) {

			ipAddress = InetAddress.getLocalHost().getHostAddress();
			ipAddress = DeploymentConfig.getInstance().getProperty("config.wap-default.host");
			String port = DeploymentConfig.getInstance().getProperty("config.wap-default.port");
			urlString = request.getScheme() + "://" + ipAddress + ":" + port + "/";
			String postfixUrl = "/konyCacheService?message=configUpdate.services&appID=" + appId;
			String appIdUrl = urlString + appId + postfixUrl;
			try {

				if (isDebug) {
				logger.debug("config update Url formed " + appIdUrl);
				}
				httpStatusCode = 0;
				URL url = new URL(appIdUrl);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				httpStatusCode = con.getResponseCode();
				con.disconnect();
				if (httpStatusCode != HttpURLConnection.HTTP_OK) {
					
					String contextUrl = urlString + "middleware" + postfixUrl;
					url = new URL(contextUrl);
					con = (HttpURLConnection) url.openConnection();
					httpStatusCode = con.getResponseCode();
					con.disconnect();
				}

				if (isDebug) {
				logger.debug(con.getResponseCode() + " Response Code of url : " + url);
				}
				// The status of the last call made is copied to the servlet response.
				response.setStatus(httpStatusCode);

			} catch (MalformedURLException e) {
				logger.error("Malformed Url exception ", e);

			} catch (IOException e) {

				logger.error("IOExceotion ", e);

			}
		}
	}

	/**
	 * Gives the service definition stream to the registry: addApplication for an unknown id,
	 * otherwise updateApplication keeping the existing SMS code. A missing file throws
	 * FileNotFoundException, which is logged and rethrown; the stream is closed in every case.
	 */
	private void processApp(String appID, String svcDefFilePath) throws Exception {
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(svcDefFilePath);
			if (logger.isDebugEnabled()) {
				logger.debug("Service Def File Path  : " + svcDefFilePath);
			}
			if (fin == null) {
				throw new Exception("Cannot create a inputstream to the file : " + svcDefFilePath + " Fin : " + fin);
			}

			Application oldapp = IKonyAppRegistryRead.InstanceManager.getInstance().getApplication(appID);
			Application app = null;
			if (oldapp == null) {
				logger.info("Since the applciation ID does not exists creating a new application " + appID);
				app = IKonyAppRegistryWrite.InstanceManager.getInstance().addApplication(appID, fin);
			} else {
				logger.info("Updating the applciation " + appID);
				app = IKonyAppRegistryWrite.InstanceManager.getInstance().updateApplication(appID, oldapp.getSmsCode(), fin);
			}

			if (app != null) {
				// Only logs the config params of a service with id "News"; nothing is changed.
				Services services = app.getServices();

				for (Service service : services.getService()) {

					if (service.getId().equals("News")) {
						ArrayList<ConfigParam> configParams = service.getServiceConfig().getServiceConfig();
						for (ConfigParam configParam : configParams) {
							logger.debug("param " + configParam.getName() + " = " + configParam.getValue());
						}

					}
				}
			}

		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			if (fin != null) {
				fin.close();
			}
		}
	}

	public void unDoStep(HashMap<String, Object> deploymentContext, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		AppDeploymentConfig appConfig = (AppDeploymentConfig) deploymentContext.get("appconfigobj");
		String appId = appConfig.getAppID();

		logger.info("Deleting application " + appId);

		IKonyAppRegistryWrite.InstanceManager.getInstance().deleteApplication(appId);

	}

	/**
	 * Each name and path pair goes to the registry's addProps in map iteration order; the name is
	 * the archive entry name, e.g. conf/jms_q.properties.
	 */
	private void processProps(Map<String, String> propFiles) throws AppRegistryException {

		String fileName = null;
		String filePath = null;
		for (Map.Entry<String, String> entry : propFiles.entrySet()) {
			fileName = entry.getKey();
			filePath = entry.getValue();
			logger.debug("filename " + fileName + " file path " + filePath);
			IKonyAppRegistryWrite.InstanceManager.getInstance().addProps(fileName, filePath);
		}
	}

}
