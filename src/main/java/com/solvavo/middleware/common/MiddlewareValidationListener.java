/*
 * Servlet context listener that takes the middleware home from the system property
 * middleware.home, derives the properties file path from it, and prints the home when the context
 * starts.
 */
package com.solvavo.middleware.common;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Holds the middleware home and the location of middleware.properties.
 */
public class MiddlewareValidationListener implements ServletContextListener {

	public static String MIDDLEWARE_HOME = System.getProperty("middleware.home");

	/**
	 * Computed once at class load. If middleware.home is unset, the path begins with "null".
	 */
	private static String MIDDLEWARE_PROPERTIES = MIDDLEWARE_HOME + "/middleware/middleware-bootconfig/middleware.properties";

	public void contextInitialized(ServletContextEvent event) {
		System.out.println("Middleware home: " + MIDDLEWARE_HOME);
	}

	public void contextDestroyed(ServletContextEvent event) {
	}

	public static String getMIDDLEWARE_HOME() {
		return MIDDLEWARE_HOME;
	}

	/**
	 * Setting the home does not recompute MIDDLEWARE_PROPERTIES; set that path separately.
	 */
	public static void setMIDDLEWARE_HOME(String home) {
		MIDDLEWARE_HOME = home;
	}

	public static String getMIDDLEWARE_PROPERTIES() {
		return MIDDLEWARE_PROPERTIES;
	}

	public static void setMIDDLEWARE_PROPERTIES(String properties) {
		MIDDLEWARE_PROPERTIES = properties;
	}
}
