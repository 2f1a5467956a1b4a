/*
 * Re-reads the properties file named by MiddlewareValidationListener on every call, so edits to it
 * take effect on the next lookup, and then returns one key.
 */
package com.solvavo.middleware.utilities;

import com.solvavo.middleware.common.MiddlewareValidationListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Reads a setting from the middleware.properties file.
 */
public class ConfigUtility {

	private static final Logger logger = Logger.getLogger(ConfigUtility.class);

	public static String getProperty(String name) {
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(MiddlewareValidationListener.getMIDDLEWARE_PROPERTIES());
			props.load(in);
		} catch (IOException e) {
			logger.error("Unable to read " + MiddlewareValidationListener.getMIDDLEWARE_PROPERTIES(), e);
		} finally {
			if (in != null) try { in.close(); } catch (IOException e) {}
		}
		return props.getProperty(name);
	}
}
