/*
 * Deploys and undeploys web archives through Tomcat's manager using the Catalina Ant tasks. Both
 * methods read the manager URL and credentials for the target config from DeploymentConfig and
 * derive the context path from the file name. deploy first attempts an undeploy so an existing
 * context is replaced.
 */
package com.solvavo.middleware.admin.deployment;

import com.solvavo.middleware.common.AdminValidationListner;

import java.io.File;

import org.apache.catalina.ant.DeployTask;
import org.apache.catalina.ant.UndeployTask;
import org.apache.log4j.Logger;

public class TomcatDeployer implements IDeployer {

	static Logger logger = Logger.getLogger(TomcatDeployer.class);

	public TomcatDeployer() {
	}

	@Override
	public boolean deploy(File fileToDeploy, String targetConfig) {
		String URL = DeploymentConfig.getInstance().getDeployURL(targetConfig);

		// Tomcat 7's manager serves scripted commands under /text; the suffix is added only if
		// missing.
		if (AdminValidationListner.isTomcat7Version()) {
			if (!URL.contains("/text")) {
				URL = URL + "/text";
				logger.debug("Using tomcat 7, the deploying url = " + URL);
			}
		}
		String fileName = fileToDeploy.getName();
		// Context path is the name up to the first dot: shop.v2.war gives /shop.
		String contextPath = "/" + fileName.split("\\.")[0];
		logger.info("Deploying/Undeploying file at " + URL + "\n FileName="
				+ fileName + "\ncontext path is " + contextPath);
		// try undeploy first because it is possible that this war file already
		// exists in tomcat
		try {
			// Any failure here, including the app never having been deployed, is logged and
			// ignored.
			unDeploy(fileName, targetConfig);
		} catch (Exception e) {
			logger.info("Error undeploying app "
					+ fileName
					+ " .Assuming that it was never deployed hence going ahead with deployment");
		}
		DeployTask dt = new DeployTask();
		dt.setUrl(URL);
		dt.setUsername(DeploymentConfig.getInstance().getConfigProp(
				"deploy.managerID", targetConfig));
		dt.setPassword(DeploymentConfig.getInstance().getConfigProp(
				"deploy.managerPWD", targetConfig));
		dt.setPath(contextPath);
		dt.setLocalWar(fileToDeploy.getPath());
		// Ant tasks signal failure by throwing, so reaching the return means success.
		dt.execute();
		return true;
	}

	@Override
	public boolean unDeploy(String fileName, String targetConfig) {
		String URL = DeploymentConfig.getInstance().getDeployURL(targetConfig);

		if (AdminValidationListner.isTomcat7Version() && !URL.contains("/text")) {
			URL = URL + "/text";
		}
		UndeployTask udt;
		// Same derivation as deploy, so both target one context.
		String contextPath = "/" + fileName.split("\\.")[0];
		logger.info("UnDeploying file at " + URL + "\n FileName="
				+ fileName + "\ncontext path is " + contextPath);
		udt = new UndeployTask();
		udt.setUrl(URL);
		udt.setUsername(DeploymentConfig.getInstance().getConfigProp(
				"deploy.managerID", targetConfig));
		udt.setPassword(DeploymentConfig.getInstance().getConfigProp(
				"deploy.managerPWD", targetConfig));
		udt.setPath(contextPath);
		udt.execute();
		return true;
	}
}
