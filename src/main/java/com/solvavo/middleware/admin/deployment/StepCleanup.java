/*
 * Deletes the extraction directory recorded under EXTRACTDIR in the deployment context, with
 * everything in it.
 */
package com.solvavo.middleware.admin.deployment;

import java.io.File;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Deployment step which cleans up temporary folders and files.
 * 
 */
public class StepCleanup implements DeploymentStep {

	private static final Logger logger = Logger.getLogger(StepCleanup.class);
	/**
	 * Read once at class load, so a later log level change does not affect this flag.
	 */
	private final static boolean isDebug = logger.isDebugEnabled();

	@Override
	public String getName() {
		return "Cleanup";
	}

	@Override
	public void doStep(HashMap<String, Object> deploymentContext,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String tempDir = (String) deploymentContext
				.get(DeploymentManager.EXTRACTDIR);
		// No directory in the context means nothing to delete.
		if (tempDir != null) {
			if(isDebug){
			logger.debug("Deleting temp files and folder " + tempDir);
			}
			FileUtils.deleteDirectory(new File(tempDir));
		}
	}

	/**
	 * Nothing to undo: deleted files cannot be restored.
	 */
	@Override
	public void unDoStep(HashMap<String, Object> deploymentContext,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
	}
}
