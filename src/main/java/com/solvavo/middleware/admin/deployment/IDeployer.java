package com.solvavo.middleware.admin.deployment;

import java.io.File;

/**
 * Interface for deploying applications to application server.
 * 
 */
public interface IDeployer {

	 /**
		 * Deploy app to application server
		 * @param warFile warfile to deploy
		 * @param targetConfig name of config whose value dictates how to deploy
		 * @return status of deployment. true for success and false otherwise
		 */
	boolean deploy(File warFile, String targetConfig);
	/**
	 * Undeploy app from application server
	 * @param file name of the deployed file
	 * @param targetConfig name of config whose value dictates how to undeploy
	 * @return true if the app was undeployed, false otherwise
	 */
	boolean unDeploy(String file, String targetConfig);
}
