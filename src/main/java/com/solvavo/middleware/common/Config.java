/*
 * Lazily creates one shared Config that reads the properties file at the path in
 * AdminValidationListner.MIDDLEWARE_PROPERTIES the first time getInstance is called, and then
 * serves lookups from memory.
 */
package com.solvavo.middleware.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The middleware settings, loaded once from middleware.properties.
 */
public class Config {

	private static final Logger logger = Logger.getLogger(Config.class);

	private static Config instance;

	private Properties props = new Properties();

	private Config() {
		InputStream in = null;
		try {
			in = new FileInputStream(AdminValidationListner.MIDDLEWARE_PROPERTIES);
			props.load(in);
		} catch (IOException e) {
			// A failed read leaves the properties empty, so getParam returns null for every name
			// instead of throwing.
			logger.error("Unable to read " + AdminValidationListner.MIDDLEWARE_PROPERTIES, e);
		} finally {
			if (in != null) try { in.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Synchronized so that concurrent first calls create and load only one instance.
	 */
	public static synchronized Config getInstance() {
		if (instance == null) {
			instance = new Config();
		}
		return instance;
	}

	public String getParam(String name) {
		return props.getProperty(name);
	}

	/**
	 * Changes only the in-memory value; the properties file is not written.
	 */
	public void setParam(String name, String value) {
		props.setProperty(name, value);
	}
}
