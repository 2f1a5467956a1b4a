/*
 * Collects the property keys, resource paths, file names, ant target names and marker strings that
 * the admin code uses to find its configuration and rewrite deployments. As interface fields they
 * are all implicitly public, static and final.
 */
package com.solvavo.middleware.common;

public interface AdminConstants {
	
	
	  public String WEBSPEHER_DEPLOY_DIR = "deployEar.dir";
	  public String WEBSPEHER_DEPLOY_EAR = "deployEar";
	  public String WEBSPHERE_TARGET = "websphere";
	  public String WEBSPHERE_ADMIN_TEMP_DIR = "middleware.admin.tmpdir";
	  public String WEBSPERE_SERVER_PROFILE_PATH ="was.profile.server.path";
	  public String ADMIN_WAS_TASK_XML = "admin/was-task.xml";
	  public String ADMIN_WAS_PROPERTIES = "admin/deployment-config.properties";
	  public String ADMIN_JBOSS62_DEFAULT_MAPPINGS = "jboss62-default-mappings.txt";
	  public String ADMIN_FOLDER = "admin";
	  public String WEB_INF = "WEB-INF";
	  public String WEB_CONF_FILE = "web.xml";
	  public String FILE_SEPARATOR ="/";
	  public String WEBSPHERE_ANT_WINDOWS="/bin/ws_ant.bat";
	  public String WEBSPHERE_ANT_LINUX="/bin/ws_ant.sh";
	  public String WEBSPHERE_ANT_COMMAND="-buildfile";
	  public String SERVER_ENV="server.env";
	  public String SERVER_ENV_WINDOWS="windows";
	  public String UNINSTALL_APP="uninstall-app"; 
	  public String INSTALL_APP="install-app"; 
	  public String START_APP="start-app"; 
	  public String STOP_APP="stop-app";
	  /**
	   * Matched with contains() against the container's server-info string, so any server-info
	   * text holding this fragment counts as JBoss 6.2 EAP.
	   */
	  public String JBOSS_62_EAP = "JBoss Web/7";
	  /**
	   * Every occurrence is removed from web.xml before the default mappings are appended after
	   * the remaining content.
	   */
	  public String WEB_APP_END_TAG = "</web-app>";
}
