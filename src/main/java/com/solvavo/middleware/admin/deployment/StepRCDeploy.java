/*
 * Uploads the rich-client package named in the deployment config. Before that, it registers a
 * placeholder application when the registry has none for the app id. It reads "appconfigobj" and
 * "tempextractdir", so it must run after the archive-preparation step that sets them. unDoStep
 * archives the rich-client app for the same id.
 */
package com.solvavo.middleware.admin.deployment;

import com.solvavo.middleware.application.ApplicationUploadProxy;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.IKonyAppRegistryWrite;
import com.solvavo.middleware.registry.vo.AppDeploymentConfig;
import com.solvavo.middleware.registry.vo.Application;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StepRCDeploy implements DeploymentStep {
	static Logger logger = Logger.getLogger(StepRCDeploy.class);
	
	public StepRCDeploy() {
	}

	public String getName() {
		return "RichClientDeploy";
	}

	public void doStep(HashMap<String, Object> deploymentContext, HttpServletRequest request, HttpServletResponse response) throws Exception {
		AppDeploymentConfig appConfig = (AppDeploymentConfig) deploymentContext.get("appconfigobj");
		String tempDir = (String) deploymentContext.get("tempextractdir");
		String rcWarFileName = appConfig.getRcWarFileName();
		String appId = appConfig.getAppID();

        // The placeholder uses the app id as id, SMS code and name, and stamps the caller's
        // address, principal name and current time; a request without a principal throws here.
        Application app = IKonyAppRegistryRead.InstanceManager.getInstance().getApplication(appId);
        if(app == null){
        	logger.info("No application exists with the app id : " + appId + " .hence registering with a dummy app object");
        	app = new Application();
        	app.setId(appId);
        	app.setSmsCode(appId);
        	app.setName(appId);
        	app.setLastUpdatedIPAddress(request.getRemoteAddr());
        	app.setLastUpdatedBy(request.getUserPrincipal().getName());
        	app.setLastUpdated(Calendar.getInstance().getTime().toString());
            IKonyAppRegistryWrite.InstanceManager.getInstance().addApplication(appId, app);
        }
        
        // An absent or empty rich-client file name skips the upload, leaving only the possible
        // registration above.
        if(rcWarFileName != null && rcWarFileName.length() > 0){
        	File rcFilePath = new File(tempDir, rcWarFileName);
        	logger.debug("tempDir:" + tempDir);
        	logger.debug("rcWarFileName:" + rcWarFileName);
        	logger.debug("rcFilePath:" + rcFilePath.getPath());

    		String ip = request.getRemoteAddr();
	    	// The war is looked up inside the extraction directory; a false return becomes an
	    	// exception that stops the step.
	    	boolean success = ApplicationUploadProxy.getInstance().uploadRichClientPackage(rcFilePath.getPath(), appId, ip + " USER : " + request.getUserPrincipal());
	    	if(!success){
	    		throw new Exception("Uploading RichClient returned failure..");
	    	}
		}
	}

	/**
	 * Only the rich-client app is archived; a placeholder registry entry added by doStep stays.
	 */
	public void unDoStep(HashMap<String, Object> deploymentContext, HttpServletRequest request, HttpServletResponse response) throws Exception {
		AppDeploymentConfig appConfig = (AppDeploymentConfig) deploymentContext.get("appconfigobj");
		String appId = appConfig.getAppID();
		ApplicationUploadProxy.getInstance().archiveRichClientApp(appId);
	}
}
