package com.solvavo.middleware.registry;

import com.solvavo.middleware.registry.impl.KonyApplicationRegistry;
import com.solvavo.middleware.registry.vo.Application;

import java.util.Hashtable;

/**
 * Read access to the registered applications.
 */
public interface IKonyAppRegistryRead {

	/**
	 * Returns the application registered under the id, or null when no such application is
	 * registered.
	 */
	public Application getApplication(String appId) throws AppRegistryException;

	/**
	 * Returns a new table of every registered application id mapped to its application name. An
	 * application without a name is mapped to its id.
	 */
	public Hashtable<String, String> getAllApplications() throws AppRegistryException;

	public static class InstanceManager {

		public static IKonyAppRegistryRead getInstance() {
			return KonyApplicationRegistry.getInstance();
		}
	}
}
