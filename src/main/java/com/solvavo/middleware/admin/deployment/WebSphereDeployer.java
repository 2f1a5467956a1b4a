package com.solvavo.middleware.admin.deployment;

import com.solvavo.middleware.common.AdminValidationListner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class is used to deploy an application binary to an
 * existing WebSphere installation using was ant utility.
 * 
 */
public class WebSphereDeployer implements IDeployer {

	/** The websphere deployer. */
	private static WebSphereDeployer webSphereDeployer = null;

	/** The logger. */
	private static Logger logger = Logger.getLogger(WebSphereDeployer.class);

	/** The was properties file. */
	private Properties webSphereProps = null;

	/** The Admin was was-task.xml file. */
	private final String ADMIN_WAS_TASK_XML = new StringBuilder()
			.append(AdminValidationListner.MIDDLEWARE_HOME)
			.append("/middleware/middleware-bootconfig/")
			.append("admin/was-task.xml").toString();
	
	/** The Admin's deployment-config.properties file. */
	private final String ADMIN_WAS_PROPERTIES = new StringBuilder()
			.append(AdminValidationListner.MIDDLEWARE_HOME)
			.append("/middleware/middleware-bootconfig/")
			.append("admin/deployment-config.properties").toString();

	/**
	 * Instantiates a new web sphere deployer.
	 * 
	 * 
	 */
	public WebSphereDeployer() {
		loadProperties();
	}

	/**
	 * Deploys WAR or EAR application to WebSphere
	 * 
	 * @param fileToDeploy
	 * @param targetConfig
	 * @return true, if successful
	 */
	@Override
	public boolean deploy(File fileToDeploy, String targetConfig) {

		String fileName = fileToDeploy.getName();
		try {
			System.out
					.println("Webpshere deploy ear file name " + fileName);
			if ((fileName == null)
					|| ((!fileName.endsWith(".ear")) && (!fileName
							.endsWith(".war")))) {
				throw new Exception(
						"Deploying Application name and ear name in deployment-config.properties are different, please correct it");
			}
			boolean flag = executeTarget("install-app", fileName);
			if (!flag) {
				logger.error("Exception while deploying the application in websphere. please try again.");
				throw new Exception(
						"Exception while deploying the application in websphere. ");
			}

			String appName = null;
			if (fileName.contains(".ear")) {
				appName = fileName.replace(".ear", "");
			}else if (fileName.contains(".war")) {
				appName = fileName.replace(".war", "");
			}
			flag = executeTarget("start-app", appName);
			if (!flag) {
				return false;
			}
			logger.debug("Deployed application sucessfully ");
		} catch (Exception e) {
			logger.error("Error undeploying app "
					+ fileName
					+ " .Assuming that it was never deployed hence going ahead with deployment");
			return false;
		}
		return true;
	}

	@Override
	public boolean unDeploy(String fileName, String targetConfig) {
		DeploymentConfig.getInstance().getDeployURL(targetConfig);
		String contextPath = "/" + fileName.split("\\.")[0];
		try {
			return executeTarget("uninstall-app", fileName);
		} catch (Exception e) {
			logger.error("Error undeploying app " + fileName, e);
			return false;
		}
	}

	/**
	 * Load was task ant properties.
	 */
	private void loadProperties() {
		FileInputStream ins = null;
		webSphereProps = new Properties();
		try {
			File f = new File(ADMIN_WAS_PROPERTIES);
			if (f.exists()) {
				ins = new FileInputStream(f);
				try {
					webSphereProps.load(ins);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Execute target.
	 * 
	 * @param target
	 *            the target
	 * @param earName
	 *            the ear name
	 * @return true, if successful
	 * @throws Exception
	 */
	public boolean executeTarget(String target, String earName)
			throws Exception {
		int exitValue = -1;
		if (webSphereProps != null) {
			String websphere_exe_command = getServerCommand(target);
			String appName = earName.replaceFirst(".ear", "").replace(".war", "");
			String isEarAlreadyExists = "An application with name \"" + appName
					+ "\" already exists.";
			String command = websphere_exe_command + " -DdeployEar=" + earName
					+ " -Dapplication.name=" + appName;
			BufferedReader br = null;
			try {
				if (command != null) {
					Process proc = Runtime.getRuntime().exec(command);
					br = getOutput(proc);
					String line = null;
					boolean isAlreadyExist = false;
					while ((line = br.readLine()) != null) {
						logger.debug(line);
						isAlreadyExist |= line.contains(isEarAlreadyExists);
					}
					exitValue = proc.waitFor();
					Thread.sleep(10000);
					proc.destroy();
					// Reinstalled once this process has ended; the reinstall's result counts.
					if (isAlreadyExist) {
						return executeTarget("uninstall-app", appName)
								&& executeTarget("install-app", earName);
					}
				} else {
					logger.error("websphere execute command is null ");
					// mark flag to delete
					unDoStep();
					throw new IOException();
				}
			} catch (InterruptedException iae) {
				logger.error("error while exiting the process " + iae);
			} catch (IOException e) {
				logger.error("ERROR::: check was properties........" + e);
				unDoStep();
				return false;
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// delete the ear file
			unDoStep();
			return false;
		}
		return exitValue == 0;
	}

	/**
	 * Gets the output.
	 * 
	 * @param proc
	 *            the proc
	 * @return BufferedReader.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static BufferedReader getOutput(Process proc) throws IOException {
		InputStream in = proc.getInputStream();
		InputStreamReader isr = new InputStreamReader(in);
		return new BufferedReader(isr);
	}

	/**
	 * Gets the single instance of WebSphereDeployer.
	 * 
	 * @return single instance of WebSphereDeployer.
	 */
	public static WebSphereDeployer getInstance() {
		if (webSphereDeployer == null) {
			webSphereDeployer = new WebSphereDeployer();
		}
		return webSphereDeployer;
	}

	/**
	 * Gets the was property.
	 * 
	 * @param key
	 *            the key
	 * @return the was property
	 */
	public String getWasProperty(String key) {
		return webSphereProps.getProperty(key);
	}

	/**
	 * Undo step.
	 */
	private void unDoStep() {
		String earFilePath = getWasProperty("deployEar.dir") + "/"
				+ getWasProperty("deployEar");
		File file = new File(earFilePath);
		if (file.isFile()) {
			file.delete();
		}
	}

	/**
	 * Gets the server command.
	 * 
	 * @param target
	 *            the target
	 * @return the server command
	 */
	private String getServerCommand(String target) {
		if (target == null) {
			target = "install-app";
		}
		String profileServerPath = getWasProperty("was.profile.server.path");
		String server_env = webSphereProps.getProperty("server.env");
		if ((server_env != null) && ("windows".equalsIgnoreCase(server_env))) {
			return new StringBuilder().append(profileServerPath)
					.append("/bin/ws_ant.bat").append(" ").append(target)
					.append(" ").append("-buildfile").append(" ")
					.append(ADMIN_WAS_TASK_XML).toString();
		}

		return new StringBuilder().append(profileServerPath)
				.append("/bin/ws_ant.sh").append(" ").append(target)
				.append(" ").append("-buildfile")
				.append(" ").append(ADMIN_WAS_TASK_XML).toString();
	}

	/**
	 * Sets the property.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public void setProperty(String key, String value) {
		this.webSphereProps.setProperty(key, value);
	}

	public static void main(String[] args) throws Exception {
		WebSphereDeployer deployer = new WebSphereDeployer();
		deployer.getServerCommand("install-app");
		boolean flag = deployer.executeTarget("install-app", "KonyNet.ear");
		if (flag) {
			String appName = "KonyNet.ear".replace(".ear", "");
			deployer.executeTarget("start-app", appName);
		}
	}
}
