/*
 * Archives every app-store entry extracted for the app being removed. doStep reads the app ID from
 * the context's appconfigobj and finds store entries named extr-<appId>-…. It copies each entry
 * into backUp with a millisecond timestamp suffix and deletes the original. It then moves the
 * matching bare-named file into backUp too. Undo does nothing.
 */
package com.solvavo.middleware.admin.deployment;

import com.solvavo.middleware.application.ApplicationUploadProxy;
import com.solvavo.middleware.registry.vo.AppDeploymentConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StepUnRegisterFromAppStore implements DeploymentStep {
	
	public StepUnRegisterFromAppStore() {
	}

	/**
	 * Logs under the StepDeployToAppServer category, not this class.
	 */
	static Logger logger = Logger.getLogger(StepDeployToAppServer.class);	

	@Override
	public String getName() {
		return "UnregisterFromAppStore";
	}

	@Override
	public void doStep(HashMap<String, Object> deploymentContext, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		AppDeploymentConfig appConfig = (AppDeploymentConfig) deploymentContext.get("appconfigobj");
		String appId = appConfig.getAppID();
		
		File appStore = new File(DeploymentConfig.getInstance().getAppStoreLocation());
		String extractDirPattern = "extr-" + appId + "-";

		String appExtracts[] = appStore.list();

		List<String> matchingApps = new ArrayList<String>();

		for(String appExtract : appExtracts){
			if(appExtract.startsWith(extractDirPattern)){
				if (logger.isDebugEnabled())
					logger.debug("Marking " + appExtract + " for archiving.");
				matchingApps.add(appExtract);
			}
		}

		for(String app : matchingApps){
			File appDir = new File(appStore, app);
			// The timestamp is appended to the entry name with no separator.
			File backUpDir = new File(appStore, "backUp/" + app + new Date().getTime());
			if (logger.isDebugEnabled())
				logger.debug("Archiving " + app + ".");
			ApplicationUploadProxy.copyDirectory(appDir, backUpDir, true);
			ApplicationUploadProxy.deleteDirectory(appDir);
			// The name after the prefix: with appId shop, extr-shop-v2 gives v2, so appStore/v2,
			// if present, is moved to backUp/v2<millis>.mwar.
			String appName = app.substring(app.indexOf(extractDirPattern) + extractDirPattern.length());
			File appMWar = new File(appStore,appName);
			if(appMWar.exists()){
				File appBackup = new File(appStore,"backUp/" + appName + new Date().getTime() + ".mwar");
				appMWar.renameTo(appBackup);
			}
		}	
	}

	/**
	 * Archived copies stay in backUp; nothing restores them.
	 */
	@Override
	public void unDoStep(HashMap<String, Object> deploymentContext, HttpServletRequest request, HttpServletResponse response) throws Exception {
	}
		
	
}
