/*
 * Holds one process-wide set of deployment properties, read once from the admin deployment config
 * file when the class loads. The constructor splits the comma-separated config.names value into
 * sms-, wap-, rc- and middleware- id arrays, which the getDefined methods hand back. Per-config
 * values are looked up under keys of the form config.<id>.<suffix>. getDeployer picks one of three
 * shared IDeployer instances from the wap-default settings.
 */
package com.solvavo.middleware.admin.deployment;

import com.solvavo.middleware.common.AdminValidationListner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Loads the deployment configuration from the admin deployment config file.
 */
public class DeploymentConfig {
	/**
	 * Static fields initialise in textual order, so this instance is built while _deployers is
	 * still null; the constructor must not use _deployers.
	 */
	private static DeploymentConfig _cfg = new DeploymentConfig();

	/**
	 * Stays null when the file cannot be opened, and the methods that read it then have no
	 * properties object.
	 */
	private Properties props;

	public static final String WAP_DEFAULT_CONFIG_NAME = "wap-default";
	public static final String SMS_DEFAULT_CONFIG_NAME = "sms-default";

	public static final String RC_DEFAULT_CONFIG_NAME = "rc-default";

	public static final String SMS_CONFIG_PREFIX = "sms-";
	public static final String WAP_CONFIG_PREFIX = "wap-";
	private static final String RC_CONFIG_PREFIX = "rc-";
	private static final String MW_CONFIG_PREFIX = "middleware-";
	private static final String CONFIG_PREFIX = "config.";
	private static final String TARGET_TYPE_POSTFIX = ".type";
	private static final String DEPLOYDIR_POSTFIX = ".deploy.dir";
	private static final String DEPLOY_URL = ".deploy.URL";

	private static final String APP_STORE_LOCATION = "app.store.location";
	
	private String[] defConfigs = {};
	
	/**
	 * Index 0 is the file-copy deployer, 1 Tomcat and 2 WebSphere; getDeployer relies on this
	 * order and returns these shared instances.
	 */
	private static IDeployer[] _deployers = { new FileAccessDeployer(),
			new TomcatDeployer(), new WebSphereDeployer() };

	public static DeploymentConfig getInstance() {
		return _cfg;
	}

	private String smsCfgs[];

	private String wapCfgs[];
	
	private String rcCfgs[];
	
	private String mwCfgs[];
	
	private DeploymentConfig() {
		InputStream in = null;
		System.out.println("Read the file  "+AdminValidationListner.ADMIN_DEPLOYMENT_CONFIG);
		try {
			final File deploymentProps = new File(AdminValidationListner.ADMIN_DEPLOYMENT_CONFIG);
			System.out.println("Reading " + deploymentProps);
			in = new FileInputStream(deploymentProps);
			props = new Properties();
			props.load(in);
			// Without config.names the four id arrays stay null and defConfigs stays empty.
			String prop = props.getProperty("config.names");
			System.out.println("Configured deployment configs :-> ");
			if (prop != null) {
				defConfigs = prop.split(",");

				ArrayList<String> smsConfigs = new ArrayList<String>();
				ArrayList<String> wapConfigs = new ArrayList<String>();
				ArrayList<String> rcConfigs  = new ArrayList<String>();
				ArrayList<String> mwConfigs  = new ArrayList<String>();

				// Each config id of config.names goes into the list of its prefix.
				for (String configID : defConfigs) {
					// Ids are trimmed and matched by prefix, so "wap-default, sms-a" yields
					// wapCfgs {wap-default} and smsCfgs {sms-a}; an id with none of the four
					// prefixes lands in no array.
					String key = configID.trim();
					if(key.startsWith(WAP_CONFIG_PREFIX)) {
						wapConfigs.add(key);
					}
					if(key.startsWith(SMS_CONFIG_PREFIX)) {
						smsConfigs.add(key);
					}
					if(key.startsWith(RC_CONFIG_PREFIX)) {
						rcConfigs.add(key);
					}
					if(key.startsWith(MW_CONFIG_PREFIX)) {
						mwConfigs.add(key);
					}
				}
				smsCfgs = smsConfigs.toArray(new String[smsConfigs.size()]);
				wapCfgs = wapConfigs.toArray(new String[wapConfigs.size()]);
				rcCfgs = rcConfigs.toArray(new String[rcConfigs.size()]);
				mwCfgs = mwConfigs.toArray(new String[mwConfigs.size()]);
			}

		} catch (IOException e) {
			// Read failures are only printed; construction still completes and the singleton
			// exists with whatever was loaded.
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	public String getConfigType(String configID) {
		// For configID wap-default this reads config.wap-default.type; the two methods below build
		// .deploy.dir and .deploy.URL keys the same way.
		String prop = CONFIG_PREFIX + configID + TARGET_TYPE_POSTFIX;
		return props.getProperty(prop);
	}

	public String getDeployDir(String configID) {
		String prop = CONFIG_PREFIX + configID + DEPLOYDIR_POSTFIX;
		return props.getProperty(prop);
	}

	public String getDeployURL(String configID) {
		String prop = CONFIG_PREFIX + configID + DEPLOY_URL;
		return props.getProperty(prop);
	}
	
	public String getAppStoreLocation() {
		return props.getProperty(APP_STORE_LOCATION);
	}

	/**
	 * The argument is not read. With config.wap-default.deploy.URL set, a wap-default type of
	 * tomcat or websphere (any case) picks that deployer. Any other type, or no URL at all, falls
	 * back to the file-copy deployer.
	 */
	public IDeployer getDeployer(String config) {
		IDeployer deployer = _deployers[0];
		if (getDeployURL(WAP_DEFAULT_CONFIG_NAME) != null) {
			String targetEnv = props.getProperty(CONFIG_PREFIX
					+ WAP_DEFAULT_CONFIG_NAME + TARGET_TYPE_POSTFIX);
			if ("tomcat".equalsIgnoreCase(targetEnv)) {
				deployer = _deployers[1];
			} else if ("websphere".equalsIgnoreCase(targetEnv)) {
				deployer = _deployers[2];
			}
		}
		return deployer;
	}

	public String getProperty(String configProperty) {
		return props.getProperty(configProperty);
	}

	public String getConfigProp(String propName, String targetConfig) {
		// getConfigProp("type", "wap-default") reads the same key as getConfigType("wap-default").
		String prop = CONFIG_PREFIX+targetConfig+"."+propName;
		return props.getProperty(prop);
	}
	/**
	 * Gets all defined SMS configurations: the config ids of <b>config.names</b>
	 * that begin with <b>sms-</b>
	 * 
	 * @return Array of Sms configurations.
	 */
	public String[] getDefinedSMSConfigs() {
		// Returns the array field built in the constructor, or null when config.names was missing;
		// the same holds for the three getters below.
		return smsCfgs;
	}

	/**
	 * Gets all defined wap configurations: the config ids of <b>config.names</b>
	 * that begin with <b>wap-</b>
	 * 
	 * @return Array of Wap configurations.
	 * 
	 */
	public String[] getDefinedWapConfigs() {
		return wapCfgs;
	}

	/**
	 * Gets all defined middleware configurations.
	 * 
	 * @return Array of middleware configurations.
	 * 
	 */
	public String[] getDefinedMWConfigs() {
		return mwCfgs;
	}

	/**
	 * Gets all defined RC configurations: the config ids of <b>config.names</b>
	 * that begin with <b>rc-</b>
	 * 
	 * @return Array of RC configurations.
	 * 
	 */
	public String[] getDefinedRCConfigs() {
		return rcCfgs;
		
	}
	
}
