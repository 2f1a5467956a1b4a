package com.solvavo.middleware.admin.deployment;

import com.solvavo.middleware.common.AdminUtils;
import com.solvavo.middleware.registry.vo.AppDeploymentConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Deployment step which deploys wars to application server
 * 
 * 
 */
public class StepDeployToAppServer implements DeploymentStep {
	static Logger logger = Logger.getLogger(StepDeployToAppServer.class);

	/**
	 * returns name of the step
	 * 
	 * @return name of the step
	 */
	@Override
	public String getName() {
		return "DeployToAppServer";
	}

	/**
	 * step which deploys war to application server
	 * 
	 * @param deploymentContext
	 *            deployment context
	 * @param request
	 *            http request
	 * @param response
	 *            http response
	 */
	@Override
	public void doStep(HashMap<String, Object> deploymentContext,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// APPCONFIGOBJ must be in the context; without it the step fails when reading the war
		// names.
		final AppDeploymentConfig appConfig = (AppDeploymentConfig) deploymentContext
				.get(DeploymentManager.APPCONFIGOBJ);
		final String tempDir = (String) deploymentContext
				.get(DeploymentManager.EXTRACTDIR);
		final String smsWarFileName = appConfig.getSmsWarFileName();
		final String wapWarFileName = appConfig.getWapWarFileName();
		boolean isServerJBoss62EAP =  AdminUtils.isServerJBoss62EAP(request);
		// deploys sms war file to configured SMS deployment targets
		if (smsWarFileName != null && smsWarFileName.length() > 0) {
                        File warFilePath = new File(tempDir, smsWarFileName);
                        
			if (warFilePath != null) {
				// For WebSphere the SMS war is copied out too, as the WAP war is below.
				if ("websphere".equalsIgnoreCase(DeploymentConfig.getInstance().getConfigProp("type", DeploymentConfig.WAP_DEFAULT_CONFIG_NAME))) {
					copyFile(warFilePath.getPath());
				}
                                String smsTargetConfig[] = appConfig.getTargetConfigsForSms();
                                // With no SMS targets on the app, every sms- config id of
                                // config.names is used. SMS deploy results never fail this step;
                                // only the WAP result can.
                                smsTargetConfig = smsTargetConfig != null ? smsTargetConfig
						: DeploymentConfig.getInstance().getDefinedSMSConfigs();  
				for (String cfg : smsTargetConfig) {
					// The deployer comes from the wap-default settings, the same for every cfg.
					DeploymentConfig.getInstance().getDeployer(cfg).deploy(warFilePath,cfg);
				}
				((StringBuffer) deploymentContext
						.get(DeploymentManager.REPORT)).append(
						"Deployed " + smsWarFileName + " to AppServer").append(
						DeploymentManager.NEWLINE);
			}
		} else {
			logger.info("No SMS war file to deploy");
		}

		// deploys wap war file to the default WAP deployment target
		if (wapWarFileName != null && wapWarFileName.length() > 0) {
		   // Reads config.wap-default.type.
		   final String deployTarget = DeploymentConfig.getInstance().getConfigProp("type", DeploymentConfig.WAP_DEFAULT_CONFIG_NAME);
			// For WebSphere the war is copied out before the deployer runs. The copy goes to
			// deployEar.dir, or else to the middleware.admin.tmpdir system property.
			if ("websphere".equalsIgnoreCase(deployTarget)) {
				copyFile(tempDir + "/" + wapWarFileName);
			}
			File warFilePath = new File(tempDir, wapWarFileName);
			boolean flag = true;
			if (warFilePath != null) {
                                String wapTargetConfig[] = appConfig.getTargetConfigsForWap();
                                wapTargetConfig = wapTargetConfig != null ? wapTargetConfig
						: DeploymentConfig.getInstance().getDefinedWapConfigs();
                                  IDeployer deployer = DeploymentConfig.getInstance().getDeployer(deployTarget);
                                  if (deployer instanceof WebSphereDeployer) {
                                        flag = deployer.deploy(warFilePath, DeploymentConfig.WAP_DEFAULT_CONFIG_NAME);
                                  } else {
										// The JBoss default mappings are applied to the war only
										// on non-WebSphere deployers, before deployment.
										if(isServerJBoss62EAP){
											AdminUtils.updateDefaultMappings(warFilePath, "jboss62-default-mappings.txt");
										}
                                        flag = deployer.deploy(warFilePath, DeploymentConfig.WAP_DEFAULT_CONFIG_NAME);
                                  }

				// Throwing makes DeploymentManager record this step as failed and, if asked, roll
				// back.
				if (!flag) {
					logger.error("Error while depolying " + wapWarFileName + " application.");
					throw new Exception("Error while depolying " + wapWarFileName + " application.");
				}
				((StringBuffer) deploymentContext
						.get(DeploymentManager.REPORT)).append(
						"Deployed " + wapWarFileName + " to AppServer").append(
						DeploymentManager.NEWLINE);
			}
		} else {
			logger.info("No WAP war file to deploy");
		}
	}

	/**
	 * step which undeploys war from application server
	 * 
	 * @param deploymentContext
	 *            deployment context
	 * @param request
	 *            http request
	 * @param response
	 *            http response
	 */
	@Override
	public void unDoStep(HashMap<String, Object> deploymentContext,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		AppDeploymentConfig appConfig = (AppDeploymentConfig) deploymentContext
				.get(DeploymentManager.APPCONFIGOBJ);
		final String smsWarFileName = appConfig.getSmsWarFileName();
		final String wapWarFileName = appConfig.getWapWarFileName();

		// undeploys sms war file from configured SMS targets
		if (smsWarFileName != null && smsWarFileName.length() > 0) {
                        // Undeploy results are ignored; each target is tried whatever the outcome
                        // of the others.
                        String smsTargetConfig[] = appConfig.getTargetConfigsForSms();
			smsTargetConfig = smsTargetConfig != null ? smsTargetConfig
					: DeploymentConfig.getInstance().getDefinedSMSConfigs();
			for (String cfg : smsTargetConfig) {
				DeploymentConfig.getInstance().getDeployer(cfg).unDeploy(smsWarFileName,cfg);
			}
			((StringBuffer) deploymentContext
					.get(DeploymentManager.REPORT)).append(
					"UnDeployed " + smsWarFileName + " from AppServer").append(
					DeploymentManager.NEWLINE);
		}

		// undeploys wap war file from configured WAP targets
		if (wapWarFileName != null && wapWarFileName.length() > 0) {
			// Every WAP target config is undeployed, falling back to every wap- config id of
			// config.names.
			String wapTargetConfig[] = appConfig.getTargetConfigsForWap();
			wapTargetConfig = wapTargetConfig != null ? wapTargetConfig
					: DeploymentConfig.getInstance().getDefinedWapConfigs();
			for (String cfg : wapTargetConfig) {
				DeploymentConfig.getInstance().getDeployer(cfg).unDeploy(wapWarFileName,cfg);
			}
			((StringBuffer) deploymentContext
					.get(DeploymentManager.REPORT)).append(
					"UnDeployed " + wapWarFileName + " from AppServer").append(
					DeploymentManager.NEWLINE);
		}
	}
	
      /**
       * Copy file
       * This is used only for websphere 
       * @param srFile source file name
       */
      private static void copyFile(String srFile){        
        // Copy errors, including a missing destination setting, are only logged. They never reach
        // doStep, so deployment goes on.
        InputStream in = null;
        OutputStream out = null;
        try{
            File sourceFile = new File(srFile);
            in = new FileInputStream(sourceFile);               
            String dtWasDirPath = DeploymentConfig.getInstance().getProperty("deployEar.dir");
            String dtFileName = sourceFile.getName();
            String dtDirPath = "";
           if(dtWasDirPath != null) {
        	     dtDirPath = dtWasDirPath+"/"+dtFileName;       
            } else {
            	// fall back to the admin temp dir system property
            	String tempDir = System.getProperty("middleware.admin.tmpdir");
            	// With neither deployEar.dir nor the system property set, no copy is made.
            	if(tempDir == null) {
            		throw new IOException("please declare middleware.admin.tmpdir"
            				+ "in server environment variable");
            	} else {
            		dtDirPath = tempDir+"/"+dtFileName;
            	}
            }
         //Create actual location to Copy 
            File destFile = new File(dtDirPath);
            logger.debug("Copying file to websphere actual location "+dtDirPath);
            out = new FileOutputStream(destFile);
           
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; with a 1024-byte buffer it
            // never returns 0.
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            logger.info("File copied.");
        }
        catch(FileNotFoundException ex){
            logger.error(ex.getMessage() + " in the specified directory.");
        }
        catch(IOException e){
            logger.error(e.getMessage());
       }
        finally{
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
            
      }
	
}
