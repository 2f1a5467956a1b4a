/*
 * Start-up helpers for JBoss. init() stores the server's deploy directory in Config. Two lookups
 * check JNDI for a datasource and a log topic and only print the outcome. deploy() copies a stream
 * to a file and moves that file into the deploy directory; it reads deployDir from Config, so
 * init() must run first.
 */
package com.solvavo.middleware.admin;

import com.solvavo.middleware.common.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.management.MBeanServerConnection;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class JBossDeployer {

	private static final String MIDDLEWARE_DESTINATIONS_SERVICE_XML = "middleware-destinations-service.xml";
	private static final String MYSQL_DS_XML = "mysql-ds.xml";

	private static MBeanServerConnection server;

	static Logger logger = Logger
			.getLogger("com.solvavo.middleware.admin.JBossDeployer");

	static boolean initialized = false;

	public static void init() {
		setDirectories();

	}

	/**
	 * The lookup result is only printed. A NamingException goes to stderr without being rethrown,
	 * and the context is closed either way.
	 */
	public static void setUpDataSources(String dataSource) {
		boolean bound = false;
		InitialContext iniCtx = null;
		try {

			iniCtx = new InitialContext();

			DataSource ds = (DataSource) iniCtx.lookup(dataSource);

			System.out.println("Datasource for Kony admin app, "
					+ ds.toString() + ", is already bound...");
			bound = true;
		} catch (NamingException e) {

			System.err.println("Unable to lookup datasource "
					+ dataSource
					+ ".. mysql-ds.xml should be deployed to this server " + e);

		} finally {
			try {
				if (iniCtx != null) {
					iniCtx.close();
				}
			} catch (Exception ex) {

			}
		}
	}

	public static void setDirectories() {
		try {
			String result = System.getProperty("jboss.server.home.dir");

			logger.debug("Server Home Directory is : " + result);

			// The parts are joined as text, so with jboss.server.home.dir unset this stores
			// "null/deploy/". The trailing slash lets deploy() append a bare file name.
			String deployDir = result + "/deploy/";

			Config.getInstance().setParam("deployDir", deployDir);

			logger.info("Server Deploy Directory set to : " + deployDir);

		} catch (Exception e) {
			logger.error("Unable to set Upload and deploy directories.." + e);
		}

	}

	public static void setUpLogTopic(String topic) {
		boolean topicExists = false;
		InitialContext iniCtx = null;

		try {

			iniCtx = new InitialContext();

			// Looks up the name configured as LogTopic. Any Throwable, including a missing config
			// entry, only prints a message.
			iniCtx.lookup(Config.getInstance().getParam("LogTopic"));

			topicExists = true;
		} catch (Throwable e) {

			System.err.println("Topic " + topic + " doesn't exist.. ");

		} finally {
			try {
				if (iniCtx != null) {
					iniCtx.close();
				}
			} catch (Exception ex) {

			}
		}
	}

	public static void deploy(InputStream in, File outFile, String deployFileName) {
		if (in == null) {
			System.err.println("Can't read" + deployFileName
					+ "for configuring, please check middleware boot config directory..");
		} else {
			// Copies in 1 KB chunks and closes the output before renameTo, so every byte is
			// written before the move. A failed rename becomes an IOException that is only
			// printed.
			byte[] readBytes = new byte[1024];
			int numRead;
			FileOutputStream fout = null;
			File deployFile = null;
			try {
				fout = new FileOutputStream(outFile);
				while ((numRead = in.read(readBytes)) != -1)
					fout.write(readBytes, 0, numRead);

				deployFile = new File(Config.getInstance().getParam("deployDir")
						+ deployFileName);
				System.out.println("Deploying " + outFile.getAbsolutePath()
						+ "to JBoss as " + deployFile.getAbsolutePath());

				fout.close();
				if (!outFile.renameTo(deployFile))
					throw new IOException("Unable to move " + outFile.getAbsolutePath()
							+ " to " + deployFile.getAbsolutePath());

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// wait for deployment..
					System.out.println("Wait for Deployment before proceeding...");
					// The 30-second pause sits in finally, so it follows every attempt, failed or
					// not, and the input is closed only after it.
					Thread.currentThread().sleep(30000);
					if (in != null) {
						in.close();

					}
				} catch (Exception ex) {

				}
				try {
					if (fout != null) {
						fout.close();
					}
				} catch (Exception ex) {

				}
			}

		}
	}
}
