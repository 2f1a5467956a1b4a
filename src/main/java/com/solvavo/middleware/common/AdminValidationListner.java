/*
 * Runs once when the web application starts, checking the middleware environment and printing each
 * finding to standard output; no failure here stops startup. It takes the middleware home from the
 * system property or, failing that, from the real path of WEB-INF. It then rebuilds the static
 * path fields from that home, checks the deployment config file, and may test a users database
 * connection from JNDI. It checks registry status only when the home came from the property, and
 * passes a region-specific home to MiddlewareValidationListener. Other classes read the public
 * static fields and flags, which hold class-load values until contextInitialized has run.
 */
package com.solvavo.middleware.common;

import com.kony.download.core.ApplicationException;
import com.kony.download.util.RegistryUtil;
import com.solvavo.middleware.admin.deployment.DeploymentConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;

/**
 * Validates the middleware admin environment when the context is initialized
 * and reports the results on the console.
 */

public class AdminValidationListner implements ServletContextListener {

	public static final String MIDDLEWARE_HOME_PROPERTY = "middleware.home";
	public static final String MIDDLEWARE_HOME_CONFIG = "/middleware/middleware-bootconfig/";

	/**
	 * Set from the system property at class load and may be null then; contextInitialized
	 * overwrites it and rebuilds every path field derived from it.
	 */
	public static String MIDDLEWARE_HOME = System
			.getProperty(MIDDLEWARE_HOME_PROPERTY);
	public static String ADMIN_DEPLOYMENT_CONFIG = MIDDLEWARE_HOME
			+ MIDDLEWARE_HOME_CONFIG + "admin/deployment-config.properties";
	public static final String ADMIN_USER_DATASOURCE = "java:comp/env/jdbc/KonyUsers";
	public static final String ADMIN_LOG_TOPIC_DATASOURCE = "java:comp/env/jdbc/KonyLogDS";
	public static final String MIDDLEWARE_DEPLOYDIR = "middleware.deploydir";
	public static String MIDDLEWARE_PROPERTIES = MIDDLEWARE_HOME
			+ MIDDLEWARE_HOME_CONFIG + "middleware.properties";

	public static final String MIDDLEWARE_LOG4J_PROPERTIES_NAME = "middleware-log4j.properties";
	public static final String MIDDLEWARE_LOG4J_DIR_PROPERTY = "middleware.log4j.dir";
	/**
	 * Uses the middleware.log4j.dir property as the directory when it is set, otherwise the home's
	 * boot config folder, then appends the log4j file name.
	 */
	public static String MIDDLEWARE_LOG4J_PROPERTIES = System.getProperty(
			MIDDLEWARE_LOG4J_DIR_PROPERTY, MIDDLEWARE_HOME
					+ MIDDLEWARE_HOME_CONFIG)
			+ File.separator + MIDDLEWARE_LOG4J_PROPERTIES_NAME;
	/**
	 * Defaults to true; contextInitialized changes it only when config.usersdb.validation is
	 * present.
	 */
	public static boolean isUserDBConnect = true;
	
	/**
	 * contextInitialized only ever sets this to true, never back to false.
	 */
	private static boolean tomcat7Version = false;

	public void contextDestroyed(ServletContextEvent event) {
	}

	public void contextInitialized(ServletContextEvent event) {
		String serverInfo = event.getServletContext().getServerInfo();
		// This is a plain substring test, so a server-info string such as "Apache Tomcat/7.0.47"
		// sets the flag.
		if(serverInfo.contains("7.0")){
			setTomcat7Version(true);
		}
		logMessage(Calendar.getInstance().getTime().toString());
		logMessage("STARTING the validation of admin environment");
		boolean isImplicitMWHome = false;
		String mwHome = System.getProperty("middleware.home");
		// Blank covers null, empty and whitespace-only values. The fallback is WEB-INF's real
		// path, which getRealPath returns as null when the application is not expanded on disk.
		if (StringUtils.isBlank(mwHome)) {
			// check for middleware.home in the local folder
			mwHome = event.getServletContext().getRealPath("/WEB-INF");
			// set the flag to indicate that this is a fallback
			isImplicitMWHome = true;
		}
		logMessage(Calendar.getInstance().getTime().toString());
		logMessage("STARTING the validation of admin environment");
		// Every derived path below is built from this value, so this assignment has to come first.
		MIDDLEWARE_HOME = mwHome;
		// A null home is only reported; the remaining checks still run and build their paths from
		// it.
		if (MIDDLEWARE_HOME == null) {
			if (isImplicitMWHome) {
				logMessage("FATAL ERROR : Could not find the middleware home in the application. Please set the "
						+ "middleware related properties in the application");
			} else {
				logMessage("FATAL ERROR : Could not read the " + "middleware."
						+ "home system property. Please verify if the -D"
						+ MIDDLEWARE_HOME + " property "
						+ "is properly setup before the server is started.");
			}
		} else {
			logMessage("SUCCESSFULLY read the middleware.home property. Value : "
					+ MIDDLEWARE_HOME);
			File mwHomeFolder = new File(MIDDLEWARE_HOME);
			// A missing or unreadable directory is reported, but validation carries on.
			if (!mwHomeFolder.exists() || !mwHomeFolder.canRead()) {
				logMessage("FATAL ERROR : Unable to locate the directory "
						+ MIDDLEWARE_HOME
						+ " . Please make sure its available and readable");
			}
		}
		MIDDLEWARE_PROPERTIES = MIDDLEWARE_HOME + MIDDLEWARE_HOME_CONFIG
				+ "middleware.properties";

		MIDDLEWARE_LOG4J_PROPERTIES = System.getProperty(
				MIDDLEWARE_LOG4J_DIR_PROPERTY, MIDDLEWARE_HOME
						+ MIDDLEWARE_HOME_CONFIG)
				+ File.separator + MIDDLEWARE_LOG4J_PROPERTIES_NAME;
		File middlewareLog4JFile = new File(MIDDLEWARE_LOG4J_PROPERTIES);
		// If the default file is absent or unreadable, the same directory is used with a cloud-
		// prefix, so middleware-log4j.properties becomes cloud-middleware-log4j.properties; that
		// file is not checked.
		if (!middlewareLog4JFile.exists() || !middlewareLog4JFile.canRead()) {
			MIDDLEWARE_LOG4J_PROPERTIES = System.getProperty(MIDDLEWARE_LOG4J_DIR_PROPERTY,  MIDDLEWARE_HOME + MIDDLEWARE_HOME_CONFIG) + File.separator +  "cloud-" + 
					MIDDLEWARE_LOG4J_PROPERTIES_NAME;
		}

		// Initialize the deployment-config of admin
		ADMIN_DEPLOYMENT_CONFIG = MIDDLEWARE_HOME + MIDDLEWARE_HOME_CONFIG
				+ "admin/deployment-config.properties";
		// This check only reports on the file, and the property lookup below runs whatever the
		// outcome.
		File depConfig = new File(ADMIN_DEPLOYMENT_CONFIG);
		if (depConfig.exists() && depConfig.canRead()) {
			logMessage("SUCESSFULLY READ the file " + ADMIN_DEPLOYMENT_CONFIG);
		} else {
			logMessage("FATAL ERROR : Unable to locate the file "
					+ ADMIN_DEPLOYMENT_CONFIG
					+ " . Please make sure its available and readable");
		}
		// If the property is missing, isUserDBConnect keeps its value and the database check is
		// skipped. Any value other than a case-insensitive "true" sets both the flag and the check
		// to false; for example, "yes" disables them.
		String userDBValidation = DeploymentConfig.getInstance().getProperty(
				"config.usersdb.validation");
		boolean isUserDBValidation = false;
		if (userDBValidation != null) {
			isUserDBValidation = Boolean.parseBoolean(userDBValidation);
			setUserDBConnect(isUserDBValidation);
		}
		logMessage("USERDB Validation check is === " + userDBValidation);
		if (isUserDBValidation) {
			logMessage("Validating the KonyUsers database source");
			InitialContext ctx = null;
			try {
				ctx = new InitialContext();
				// A lookup failure ends up in the NamingException handler below, which only prints
				// the stack trace.
				Object dataSource = ctx.lookup(ADMIN_USER_DATASOURCE);
				if (dataSource == null) {
					logMessage("FATAL ERROR : Null datasource returned for "
							+ ADMIN_USER_DATASOURCE);
				} else {
					logMessage("SUCCESSFULLY READ the datasource for "
							+ ADMIN_USER_DATASOURCE + " object " + dataSource);
					Connection connection = null;
					try {
						// Opening one connection shows the datasource works; the finally block
						// closes it so it is not left open.
						connection = ((DataSource) dataSource).getConnection();
						if (connection != null) {
							logMessage("SUCCESSFULLY validated the connection to "
									+ connection.getMetaData().getURL());
						} else {
							logMessage("FATAL ERRROR : NULL connection returned for datasource "
									+ ADMIN_USER_DATASOURCE);
						}
					} catch (SQLException ex) {
						ex.printStackTrace();
					} finally {
						if (connection != null) {
							try {
								connection.close();
							} catch (SQLException ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			} catch (NamingException ex) {
				ex.printStackTrace();
			} finally {
				if (ctx != null) {
					try {
						ctx.close();
					} catch (NamingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Registry status is checked only when the home came from the system property, not from
		// the WEB-INF fallback.
		if (!isImplicitMWHome) {
			try {
				RegistryUtil rUtil = RegistryUtil.getInstance();
				if (rUtil.isStatus()) {
					logMessage("Successfully loaded appdownload registries.");
				} else {
					logMessage("FATAL: could not load appdownload registries.");
				}
			} catch (ApplicationException ae) {
				ae.printStackTrace();
			}
		}
		// check if the servlet context has the region param.
		String region = event.getServletContext().getInitParameter("region");
		// With a region init parameter, the other listener's home becomes a subfolder of this
		// home; for example, home /opt/mw and region eu give /opt/mw/eu.
		if (region != null) {
			System.out.println("Obtained the region in the Logging Repository ");
			// Lies under the middleware home found above, the WEB-INF fallback included.
			MiddlewareValidationListener.setMIDDLEWARE_HOME(MIDDLEWARE_HOME + "/" + region);
			// This reads the home back through the getter, so it must run after the setter above.
			MiddlewareValidationListener
					.setMIDDLEWARE_PROPERTIES(MiddlewareValidationListener
							.getMIDDLEWARE_HOME()
							+ "/middleware/middleware-bootconfig/"
							+ "middleware.properties");

		}
		logMessage("COMPLETED the validation of admin environment");
	}

	/**
	 * Holds the last config.usersdb.validation value that was read, or true if none was ever
	 * present.
	 */
	public static boolean isUserDBConnect() {
		return isUserDBConnect;
	}

	public static void setUserDBConnect(boolean isUserDBConnect) {
		AdminValidationListner.isUserDBConnect = isUserDBConnect;
	}

	public static boolean isTomcat7Version() {
		return tomcat7Version;
	}

	public static void setTomcat7Version(boolean tomcat7Version) {
		AdminValidationListner.tomcat7Version = tomcat7Version;
	}

	private void logMessage(String message) {
		// messages go to the console
		System.out.println(message);
	}
}
