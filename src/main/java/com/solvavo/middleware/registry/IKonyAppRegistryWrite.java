package com.solvavo.middleware.registry;

import com.solvavo.middleware.registry.impl.KonyApplicationRegistry;
import com.solvavo.middleware.registry.vo.Application;

import java.io.InputStream;

/**
 * Write access to the registered applications. Adding or updating an application also
 * generates the proxy classes of its web services.
 */
public interface IKonyAppRegistryWrite {

	/**
	 * Registers the application read from the XML stream under the id, replacing any application
	 * already registered under it. A null id means the id given in the XML. The stream is not
	 * closed.
	 */
	public Application addApplication(String appId, InputStream appXml) throws AppRegistryException;

	/**
	 * Registers the application under the id, replacing any application already registered under
	 * it. A null id means the application's own id.
	 */
	public Application addApplication(String appId, Application app) throws AppRegistryException;

	/**
	 * Replaces a registered application with the one read from the XML stream. A non-empty sms
	 * code is set on the new application. The stream is not closed.
	 */
	public Application updateApplication(String appId, String smsCode, InputStream appXml) throws AppRegistryException;

	/**
	 * Replaces a registered application. A non-empty sms code is set on the new application.
	 */
	public Application updateApplication(String appId, String smsCode, Application app) throws AppRegistryException;

	/**
	 * Removes the application. Removing an application that is not registered does nothing.
	 */
	public void deleteApplication(String appId) throws AppRegistryException;

	/**
	 * Copies the file at filePath into the registry folder under fileName, replacing a file of
	 * that name.
	 */
	public void addProps(String fileName, String filePath) throws AppRegistryException;

	public static class InstanceManager {

		public static IKonyAppRegistryWrite getInstance() {
			return KonyApplicationRegistry.getInstance();
		}
	}
}
