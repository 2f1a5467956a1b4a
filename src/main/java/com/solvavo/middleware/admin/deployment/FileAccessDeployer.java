/*
 * Deploys by moving a war into the directory named by config.<target>.deploy.dir and undeploys by
 * deleting it from there.
 */
package com.solvavo.middleware.admin.deployment;

import java.io.File;

import org.apache.log4j.Logger;

public class FileAccessDeployer implements IDeployer {

	public static Logger logger = Logger.getLogger(FileAccessDeployer.class);
	@Override
	public boolean deploy(File warFile, String targetConfig) {
		if(logger.isDebugEnabled()) {
			logger.debug("Deploying file "+warFile+"to config"+targetConfig);
		}
		final String deployDir = DeploymentConfig.getInstance().getDeployDir(targetConfig);
		final String fileName = warFile.getName();
		// A missing or empty directory counts as success here, while unDeploy reports false for
		// the same case.
		if (deployDir == null || "".equals(deployDir)) {
			logger.debug("Cannot deploy " + fileName + " at " + deployDir
					+ ". Skipping the step");
			return true;
		}

		final File deployFile = new File(deployDir, fileName);
		if (logger.isDebugEnabled()) {
			logger.debug("Target Deployed file is " + deployFile);
		}
		try {
			// Any existing copy is removed first; a failure there is logged and deployment goes
			// on.
			unDeploy(fileName, targetConfig);
		} catch (Exception e) {
			logger.error("Error undeploying app " + fileName 
					+ " .Assuming that it was never deployed hence going ahead"
					+ " with deployment", e);
		}
		// A rename, not a copy: on success the war leaves its source directory, and the rename
		// result is the deploy result.
		return warFile.renameTo(deployFile);
	}

	@Override
	public boolean unDeploy(String file, String targetConfig) {
		if(logger.isDebugEnabled()) {
			logger.debug("Undeploying file "+file+" from config"+targetConfig);
		}
		final String deployDir = DeploymentConfig.getInstance().getDeployDir(targetConfig);
		if (deployDir == null || "".equals(deployDir)) {
			logger.debug("Cannot deploy " + file + " at " + deployDir
					+ ". Skipping the step");
			return false;
		}
		final File warFile = new File(deployDir,file);
		// False both when nothing was deployed and when the delete fails.
		if(warFile.exists()) {
			return warFile.delete();
		}
		return false;
	}

}
