package com.solvavo.middleware.registry.impl;

import com.solvavo.middleware.registry.vo.AppDeploymentConfig;

import java.util.Hashtable;

/**
 * Keeps the deployment config of each deployed application in memory, keyed by app id.
 */
public class KonyAppCache {

	private static final KonyAppCache instance = new KonyAppCache();

	private final Hashtable<String, AppDeploymentConfig> appConfigs = new Hashtable<String, AppDeploymentConfig>();

	private KonyAppCache() {
	}

	public static KonyAppCache getInstance() {
		return instance;
	}

	/**
	 * @return the deployment config stored for the app id, or null when there is none
	 */
	public Object getAppConfig(String appId) {
		if (appId == null) {
			return null;
		}
		return appConfigs.get(appId);
	}

	/**
	 * Stores the deployment config for the app id, replacing any config stored before.
	 */
	public void addAppConfig(String appId, AppDeploymentConfig appConfig) {
		if (appId == null || appConfig == null) {
			throw new IllegalArgumentException("App id and deployment config are required");
		}
		appConfigs.put(appId, appConfig);
	}
}
