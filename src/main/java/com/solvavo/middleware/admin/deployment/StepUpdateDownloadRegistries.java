/*
 * Adds the deployed app to each platform's download registry and rewrites the registry files.
 * doStep returns early unless the app config names an RC war and RegistryUtil reports a ready
 * status. Then, for every platform, updateApp inserts an App entry if none has the app ID, and
 * updatePublishedOSVersion merges BlackBerry OS entries. The existing <platform>.xml under
 * registry.home is moved into its backup folder, and the agent writes the updated registry.
 * Registry errors surface as a RuntimeException.
 */
package com.solvavo.middleware.admin.deployment;

import com.kony.download.core.ApplicationException;
import com.kony.download.util.PlatformProxy;
import com.kony.download.util.RegistryUtil;
import com.kony.download.util.agents.IPlatformAgent;
import com.kony.download.util.registry.App;
import com.kony.download.util.registry.OS;
import com.kony.download.util.registry.Platform;
import com.solvavo.middleware.application.ApplicationUploadProxy;
import com.solvavo.middleware.registry.vo.AppDeploymentConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StepUpdateDownloadRegistries implements DeploymentStep
{
	private static final Logger logger = Logger.getLogger(StepUpdateDownloadRegistries.class);
	
	public StepUpdateDownloadRegistries()
	{
		
	}

	@Override
	public String getName() {
		// Unlike the other steps, the name is the fully qualified class name.
		return StepUpdateDownloadRegistries.class.getName();
	}

	@Override
	public void doStep(HashMap<String, Object> deploymentContext, HttpServletRequest request, HttpServletResponse response) 
	{
		AppDeploymentConfig appConfig = (AppDeploymentConfig) deploymentContext.get("appconfigobj");
		String appid = appConfig.getAppID();
		// Upload folder for this app, joined by plain concatenation; it is read only for the
		// BlackBerry OS file.
		String appsPath = ApplicationUploadProxy.uploadDIR+appid;
		if(appConfig.getRcWarFileName() == null || "".equals(appConfig.getRcWarFileName())) {
			return;
		}
		try
		{
			RegistryUtil rUtil = RegistryUtil.getInstance();
			if (!rUtil.isStatus()) {
				return;
			}
			List<String> platforms = rUtil.getPlatforms();
			
			for(String platform : platforms){
				IPlatformAgent agent = rUtil.getIPlatformAgent(platform);
				PlatformProxy pProxy = agent.getPlatformProxy();

				updateApp(pProxy, appid, agent);
				updatePublishedOSVersion(pProxy, appsPath);
				String registryHome = System.getProperty("registry.home");
				File backup = new File(registryHome + File.separator+"backup");
				StringBuilder pathBuilder = new StringBuilder(registryHome);
			    pathBuilder.append(File.separator).append(agent.getPlatform()).append(".xml");
			    File registry = new File(pathBuilder.toString());
			    // Runs before writeRegistry, since the backup moves the current file away rather
			    // than copying it.
			    backUpRegistry(backup, registry);
				agent.writeRegistry(pProxy);
			}
			
		}	
		catch(ApplicationException ae)
		{
			logger.error("Error occurred while updating the registry.");
			// doStep here declares no checked exceptions, so the ApplicationException is wrapped.
			throw new RuntimeException("Error occurred while updating the registry.", ae);
		}
	}
	
	public void updatePublishedOSVersion(PlatformProxy pProxy, String appsPath) throws ApplicationException{
		Platform platform = pProxy.getPlatform();
		if(platform.getName().toUpperCase().equals("BLACKBERRY")){
			File appPath = new File(appsPath);
			if(!appPath.exists()){
				return;
			}
			
			File bbVersionFile = new File(appPath, "downloadfile.properties");
			if(!bbVersionFile.exists()){
				return;
			}
			
			FileInputStream fis = null;
			Properties props = new Properties();
			try {
				fis = new FileInputStream(bbVersionFile);
				props.load(fis);
				// A comma-separated list, such as 5.0,6.0; it is split without trimming, so
				// entries must match master minVersion strings exactly.
				String publishedBBOS = props.getProperty("BLACKBERRY");
				if(publishedBBOS == null){
					return;
				}
				String[] osVersions = publishedBBOS.split(",");
				// Master OS definitions come from a BLACKBERRY.xml resource on this class's
				// classpath.
				Platform masterRegistry = RegistryUtil.getInstance().loadRegistry(getClass().getClassLoader().getResourceAsStream("BLACKBERRY.xml"));
				List<OS> masterOsList = masterRegistry.getOs();
				List<OS> targetOsList = platform.getOs();
				if(targetOsList == null){
					targetOsList = new ArrayList<OS>();
				}
				for(OS os : masterOsList){
					// Copies a master entry when its minVersion is published and not yet in the
					// target, so repeated runs add no duplicates.
					if(isPublishedOS(osVersions, os.getMinVersion()) && !alreadyUpdatedInTarget(targetOsList, os.getMinVersion())){
						targetOsList.add(os);
					}
				}
				// Needed because a null target list was replaced by a new one that the platform
				// does not yet hold.
				platform.setOs(targetOsList);
			}catch (IOException ioe) {
				throw new ApplicationException("Error occurred while loading downloadfile.properties", ioe);
			}finally{
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private boolean isPublishedOS(String[] publishedOSVersions, String currentMasterVersion){
		for(String publishedVersion : publishedOSVersions){
			if(currentMasterVersion.equals(publishedVersion)){
				return true;
			}
		}
		return false;
	}
	
	private boolean alreadyUpdatedInTarget(List<OS> targetList, String osVersion){
		for(OS os: targetList){
			if(os.getMinVersion().equals(osVersion)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Does nothing if an app of that name exists; otherwise, for appid shop on platform IPHONE,
	 * adds an entry with URL prefix ../download/shop/iphone/.
	 */
	protected void updateApp(PlatformProxy pProxy, String appid, IPlatformAgent agent)
	{
		Platform platformObject = pProxy.getPlatform();
		List<App> appList = platformObject.getApp();
		if (isAppPresent(appList,appid))
		{
			return;
		}
		App app = new App();
		app.setName(appid);
		StringBuilder urlBuilder = new StringBuilder("..");
	    urlBuilder.append("/download/").append(appid).append("/").append(agent.getPlatform().toLowerCase()).append("/");
	    app.setUrlPrefix(urlBuilder.toString());
		appList.add(app);
	}
	
	/**
	 * Creates the backup folder if needed and renames the registry into it; only exceptions are
	 * logged, and a false result from renameTo leaves the file in place.
	 */
	private void backUpRegistry(File backup, File registryFile)
	{
		try
		{
			backup.mkdirs();
			File destFile = new File(backup,registryFile.getName());
			registryFile.renameTo(destFile);
		}
		catch(Exception e)
		{
			logger.error("Could not take back up of "+registryFile.getName());
		}
	}
	
	private boolean isAppPresent(List<App> apps, String targetApp)
	{
		for (App app : apps)
		{
			// Compares by exact, case-sensitive name.
			if (targetApp.equals(app.getName()))
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void unDoStep(HashMap<String, Object> deploymentContext, HttpServletRequest request, HttpServletResponse response)
	{
		// Registry changes cannot be rolled back through this step.
		throw new UnsupportedOperationException("Not supported yet.");
	}	
}
