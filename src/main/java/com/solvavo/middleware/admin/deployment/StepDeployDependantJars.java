/*
 * Copies the lib folder of the extracted archive into the middleware deploy directory, and only
 * warns when the archive has none.
 */
package com.solvavo.middleware.admin.deployment;

import com.solvavo.middleware.application.ApplicationUploadProxy;
import com.solvavo.middleware.common.AdminValidationListner;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.File;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * copy over the contents of LIB directory to the middleware deploy directory.
 * 
 */
public class StepDeployDependantJars implements DeploymentStep {

	/**
	 * to reuse the logger
	 */
	static Logger logger = Logger.getLogger(StepDeployDependantJars.class);

	/**
	 * doStep
	 * 
	 * @param deploymentContext
	 *            deployment context map
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 */
	@Override
	public void doStep(HashMap<String, Object> deploymentContext,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String tempDir = (String) deploymentContext
				.get(DeploymentManager.EXTRACTDIR);
		if (logger.isDebugEnabled()) {
			logger.debug("Looking for a directory : " + tempDir + "/lib");
		}
		// A null EXTRACTDIR makes this plain "lib", resolved against the working directory.
		File libDir = new File(tempDir, "lib");
		if (libDir.exists() && libDir.isDirectory()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Dependant lib dir : " + libDir.getAbsolutePath()
						+ " hence copying the directory");
			}
			// Target is MIDDLEWARE_HOME joined with the middleware.deploydir property, e.g.
			// /opt/mw plus deploy gives /opt/mw/deploy.
			File deployDir = new File(AdminValidationListner.MIDDLEWARE_HOME,
					ConfigUtility.getProperty("middleware.deploydir"));
			if (logger.isDebugEnabled()) {
				logger.debug("Copying contents of  "
						+ libDir.getAbsolutePath() + "  to  "
						+ deployDir.getAbsolutePath());
			}
			ApplicationUploadProxy.copyDirectory(libDir, deployDir);
		} else {
			// A missing lib folder is not a failure, so no exception reaches the sequence and it
			// goes on.
			logger.warn(
					new StringBuilder()
							.append("Since library dir : ").append(tempDir)
							.append("/lib")
							.append(" does not exist skipping this step")
							.toString());
		}
	}

	/**
	 * getName
	 * 
	 * @return name of the step
	 */
	@Override
	public String getName() {
		return "DeployDependantJars";
	}

	/**
	 * Empty, so a rollback leaves the copied jars in the deploy directory.
	 */
	@Override
	public void unDoStep(HashMap<String, Object> deploymentContext,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

	}
}
