/*
 * Drives deployment and undeployment of applications for the admin servlet through the deployment
 * manager and its step sequences. handleUpload runs the upload sequence and then redirects to the
 * console. processUploadedFile chooses by extension between the archive deployment sequence and
 * moving the file into the deploy directory. deleteApp resolves each requested app to its
 * extracted deployment config in the app store, runs the delete sequence and writes an audit row.
 * redirectToConsole is the common exit and redirects only while the response is still uncommitted,
 * since a deployment step may already have written to it.
 */
package com.solvavo.middleware.admin;

import com.solvavo.middleware.admin.deployment.DeploymentConfig;
import com.solvavo.middleware.admin.deployment.DeploymentManager;
import com.solvavo.middleware.admin.deployment.DeploymentStepSequence;
import com.solvavo.middleware.common.Config;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.vo.AppDeploymentConfig;
import com.solvavo.middleware.registry.vo.Application;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.log4j.Logger;

/**
 * Handles uploaded files by calling appropriate methods in the processing classes based on the file types
 * 
 */
public class AppUploadhandler {

	public static final String ADMINDEPLOYERSTATUS = "ADMINDEPLOYERSTATUS";
	public static final String DIRECTDEPLOYMENT = "directdeployment";
	private static final Logger logger = Logger.getLogger("com.solvavo.middleware.admin.AppUploadhandler.class");
	/**
	 * Read once when the class loads, so a later change of log level does not affect these debug
	 * checks.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();

	/**
	 * Runs the upload deployment sequence for a file upload request and redirects to the console.
	 * 
	 * @param request
	 * @param response
	 * @param ctxt
	 */
	protected void handleUpload(HttpServletRequest request, HttpServletResponse response, ServletContext ctxt) {
		// The finally block redirects whether the sequence succeeds or throws. Any exception still
		// propagates after the redirect attempt.
		try {
				DeploymentStepSequence stepSeq = DeploymentStepSequence.WRUPLD_DEP_SEQUENCE;
				// No deployment context map is passed here, unlike processUploadedFile and
				// deleteApp, which pre-fill one.
				DeploymentManager.execute(request, response, null, stepSeq, true);
		} finally {
			// redirect to console view for all outcomes!
			redirectToConsole(request, response);
		}

	}

	private void redirectToConsole(HttpServletRequest request, HttpServletResponse response){
		try {
			if(isDebug){
				logger.debug("Redirecting the response to the console after the deployment");
			}
			//redirect only if not already committed..
			if(!response.isCommitted()){
				response.sendRedirect(request.getContextPath()
						+ "/console/View.jsp");
			}else{
				if(isDebug){
					logger.debug("Unable to redirect response to console as the response has been committed already");
				}
			}
		} catch (IOException e) {
			logger.error("Error in redirecting after deployment.." + e.getMessage(), e);
		}
		catch (Exception  e) {
			logger.error("Exception caught while redirecting response after deployment.Message : "+e.getMessage(),e);
		}
	}

	/**
	 * Sets up the configuration of the deployment based on the file
	 * extension, and calls into the deployment manager
	 * 
	 * @param uploadedFile
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ConfigurationException
	 */
	public void processUploadedFile(File uploadedFile, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ConfigurationException {
		logger.debug("Starting to process uploaded file " + uploadedFile.getAbsolutePath());
		try {
			// Whatever extractExtension returns for the file name must equal the archiveExtension
			// config value exactly. A match runs UPLOAD_DEP_SEQUENCE with the file under the
			// archiveToDeploy key, and any other file is moved to the deploy directory.
			if (DeploymentManager.extractExtension(uploadedFile.getName()).equals(
					Config.getInstance().getParam("archiveExtension"))) {
				DeploymentStepSequence stepSeq = DeploymentStepSequence.UPLOAD_DEP_SEQUENCE;
				HashMap<String, Object> deploymentContext = new HashMap<String, Object>();
				deploymentContext.put("archiveToDeploy", uploadedFile);
				DeploymentManager.execute(request, response, deploymentContext, stepSeq, true);
			} else {
				// call into the deployment services to deploy an application
				// server or fail
				deployToAppServer(uploadedFile);
			}
		} catch (Throwable e) {
			// Because e is effectively final, Java's precise rethrow lets this compile with only
			// the declared checked exceptions. The catch changes nothing at run time.
			throw e;
		}
	}

	/**
	 * puts the file in the deploy directory.
	 * 
	 * @param uploadedFile
	 */
	private void deployToAppServer(File uploadedFile) throws IOException {
		String deployDir = Config.getInstance().getParam("deployDir");
		String fileName = uploadedFile.getName();
		// The deploy directory and file name are joined without a separator, so deployDir must end
		// with one; for example, "/opt/deploy/" and "app.ear" give "/opt/deploy/app.ear".
		File deployFile = new File(deployDir + fileName);
		// renameTo reports failure by returning false rather than throwing, for example when
		// moving across file systems, so that result is turned into an IOException here.
		if (!uploadedFile.renameTo(deployFile)) {
			throw new IOException("Unable to move " + uploadedFile.getAbsolutePath() + " to " + deployFile.getAbsolutePath());
		}

	}
	
	private static boolean notNullOrEmpty(String input) {
		// A string of only spaces counts as not empty.
		return input != null  && !"".equals(input);
	}

	/**
	 * Each appName value is handled on its own. A failure for one app is logged and the loop moves
	 * to the next, and a single redirect follows after all apps, or at once when the parameter is
	 * absent.
	 */
	public void deleteApp(HttpServletRequest request, HttpServletResponse response) {
		Application appConfigObj = null;
		String[] appIds = request.getParameterValues("appName");

		if (appIds == null) {
			redirectToConsole(request, response);
			return;
		}

		// Assuming application name is same as app id
		for (String appId : appIds) {
			try {
				IKonyAppRegistryRead reader = IKonyAppRegistryRead.InstanceManager.getInstance();
				appConfigObj = reader.getApplication(appId);

				if (appConfigObj != null) {
						DeploymentStepSequence stepSeq = DeploymentStepSequence.DEL_SEQUENCE;
						
						// For example, appId demo gives the prefix "extr-demo-". That prefix also
						// matches extracts of an app named demo-x, which is why the appid inside
						// application.xml is checked below.
						String extractDirPattern = "extr-" + appId + "-";
						File appStore = new File(DeploymentConfig.getInstance().getAppStoreLocation());
						// list() returns null when the location is not a readable directory. The
						// loop then throws, and the generic catch logs it as an undeployment
						// error.
						String[] appExtracts = appStore.list();
						String currentAppExtract = null;
						AppDeploymentConfig appDeployConfig = null;
						for (String appExtract : appExtracts) {
							if (appExtract .startsWith(extractDirPattern)) {
								currentAppExtract = appExtract;
								String  xmlFile= DeploymentConfig.getInstance().getAppStoreLocation()
								+ File.separator + currentAppExtract;
								xmlFile = new File(xmlFile, "application.xml").toString();
								XMLConfiguration xmlConfig = new XMLConfiguration(xmlFile);
								String aid = xmlConfig.getString("appid");
								// Among extracts whose application.xml has the same appid, the
								// first one naming an RC, SMS or WAP war file wins. If none names
								// a war file, the last matching extract's config is kept.
								if(aid!=null && aid.equals(appId)){
									appDeployConfig = new AppDeploymentConfig().adaptFromXML(xmlConfig);
									if(notNullOrEmpty(appDeployConfig.getRcWarFileName())
											|| notNullOrEmpty(appDeployConfig.getSmsWarFileName())
											|| notNullOrEmpty(appDeployConfig.getWapWarFileName())){
										break;
									}									
								}
							}
						}
						// No matching extract leaves the config null. The exception thrown here is
						// logged by the generic catch, and that app is skipped.
						if(appDeployConfig == null){
							throw new Exception("Could not form AppDeploymentConfig for app:"+appId+". Skipping undeployment.");
						}
						
						HashMap<String, Object> deploymentContext = new HashMap<String, Object>();
						deploymentContext.put("appconfigobj", appDeployConfig);
						DeploymentManager.execute(request, response, deploymentContext, stepSeq, false);
						
						// The audit action for a delete is the bare application id.
						AdminServlet.updateAdminAuditLog(request, appId);
				} else {
					logger.error("Unable to retreive app config object from cache, for App ID " + appId);
					continue;
				}
			} catch (AppRegistryException e) {
				logger.error("Application registry Exception when deleting the app : " + appId, e);
			} catch (Exception e) {
				logger.error("Error occurred while undeploying application: " + appId, e);
				
			}
		}
		redirectToConsole(request, response);
	}
}
