/*
 * Unpacks the uploaded archive twice. The first pass goes into a throwaway temp directory, only so
 * that application.xml can be read. The second pass, once the app id is known, goes into a per-app
 * directory under the app store. The uploaded File comes from the context key "archiveToDeploy".
 * The parsed AppDeploymentConfig and the lasting extraction path go back into the context as
 * "appconfigobj" and "tempextractdir" for later steps. writeEntriesToDisk rebuilds the two
 * property-map fields on every call and hands them to the config only when one is passed, so only
 * the second pass records property files.
 */
package com.solvavo.middleware.admin.deployment;

import com.solvavo.middleware.common.Config;
import com.solvavo.middleware.registry.vo.AppDeploymentConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class StepPrepareArchive implements DeploymentStep {

	static Logger logger = Logger.getLogger(StepPrepareArchive.class);

	/**
	 * Shared with writeEntriesToDisk: replaced by a new map at the start of each call, then filled
	 * with entry name to absolute extracted path for entries whose names contain "sap_".
	 */
	HashMap<String, String> sapPropMap = null;
	HashMap<String, String> jmsPropMap = null;

	public String getName() {
		return "PrepareArchive";
	}

	public void doStep(HashMap<String, Object> deploymentContext, HttpServletRequest request, HttpServletResponse response) throws Exception {

		AppDeploymentConfig appDeployConfig = null;
		// If the context has no "archiveToDeploy" entry this is null, and the later getName call
		// throws NullPointerException.
		File uploadedFile = getApp(deploymentContext);

		// Takes the first defined of middleware.admin.tmpdir, java.io.tmpdir,
		// jboss.server.temp.dir; with only java.io.tmpdir set to /tmp, tempDir is /tmp.
		String tempDir = System.getProperty("middleware.admin.tmpdir") == null ? (System.getProperty("java.io.tmpdir") == null ? (System
				.getProperty("jboss.server.temp.dir") == null ? null : System.getProperty("jboss.server.temp.dir")) : System
				.getProperty("java.io.tmpdir")) : System.getProperty("middleware.admin.tmpdir");

		if (tempDir == null)
			throw new Exception("Unable to find temp directory for extraction, None of the following system properties are defined "
					+ "(in order of preference)\n1. middleware.admin.tmpdir\n2. java.io.tmpdir\n3 jboss.server.temp.dir\t");

		File tempFile = null;
		JarFile jarFile = null;

		try {
			// The millisecond suffix separates repeated uploads of one name, e.g. app.jar becomes
			// app.jar12345 under tempDir.
			tempFile = new File(tempDir, uploadedFile.getName() + System.currentTimeMillis());
			if (!tempFile.exists()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Creating the temp archive dir : " + tempFile.getAbsolutePath());
				}
				tempFile.mkdirs();
			}

			// Write the contents of the archive to disk
			jarFile = new JarFile(uploadedFile);
			// appDeployConfig is still null here, so this pass only writes files and records no
			// property files.
			writeEntriesToDisk(jarFile, tempFile, appDeployConfig);

			Config.getInstance();
			// application.xml must sit at the archive root; XMLConfiguration throws a
			// ConfigurationException if it cannot load the file.
			String applicationXML = new File(tempFile, "application.xml").toString();

			XMLConfiguration xmlConfig = new XMLConfiguration(applicationXML);
			String appId = xmlConfig.getString("appid");
			if (appId == null)
				throw new Exception("Error while reading application.xml, appid element is missing or misspelled...");

			appDeployConfig = new AppDeploymentConfig().adaptFromXML(xmlConfig);

			// Upload bank.jar with appid bank gives extr-bank-bank.jar; redeploying the same pair
			// first wipes the earlier extraction.
			String extractDirName = "extr-" + appId + "-" + uploadedFile.getName();
			File extractDir = new File(DeploymentConfig.getInstance().getAppStoreLocation(), extractDirName);
			if (extractDir.exists()) {
				deleteDir(extractDir);
				logger.info("Deleted existing extracted directory [" + extractDir.getPath() + "] for extracting archive");
			}
			extractDir.mkdirs();
			logger.info("Created extracted directory [" + extractDir.getPath() + "] for extracting archive");
			// Write the contents of the archive to disk
			writeEntriesToDisk(jarFile, extractDir, appDeployConfig);

			// Later steps resolve file names from application.xml against this directory, and
			// unDoStep deletes it.
			deploymentContext.put("tempextractdir", extractDir.toString());
			deploymentContext.put("appconfigobj", appDeployConfig);

		}
		// close the archive and delete only the temporary exploded archive
		finally {
			// The jar is closed before the temp tree is deleted; a failed delete is swallowed and
			// does not change the step's outcome.
			if (jarFile != null) {
				jarFile.close();
			}
			if (tempFile != null) {
				try {
					FileUtils.deleteDirectory(tempFile);
				} catch (Exception e) {

				}
			}
		}
	}

	private File getApp(HashMap<String, Object> deploymentContext) {
		return (File) deploymentContext.get("archiveToDeploy");
	}

	/**
	 * writes all contents of the jar file to disk
	 * 
	 * @param mwar
	 *            jar file
	 * @param extactDir
	 *            directory where the file needs to be extracted
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void writeEntriesToDisk(JarFile mwar, File extactDir, AppDeploymentConfig appDeployConfig) throws Exception {
		// Entries are handled in jar order; a name resolving outside extactDir, such as ../../x,
		// aborts with an exception, leaving files already written in place.
		Enumeration enums = mwar.entries();
		JarEntry entry = null;
		File filePath = null;
		FileOutputStream fout = null;
		sapPropMap = new HashMap<String, String>();
		jmsPropMap = new HashMap<String, String>();
		InputStream in = null;
		while (enums.hasMoreElements()) {
			entry = (JarEntry) enums.nextElement();
			logger.info("Extracting [" + entry.getName() + "]file from archive..");
			filePath = new File(extactDir, entry.getName());
			if (!isWithinDirectory(extactDir, filePath)) {
				throw new Exception("Archive entry [" + entry.getName() + "] resolves outside of the extraction directory");
			}
			if (logger.isDebugEnabled()) {
				logger.debug(entry.getName() + " file added and file path " + filePath.getAbsolutePath());
			}
			// Save SAP property file reference with its file path
			boolean sapFlag = entry.getName().contains("sap_");
			// Substring test on the full entry name, so conf/sap_a.properties and a folder entry
			// sap_dir/ both match; the same map object is set on the config after each addition.
			if (sapFlag && appDeployConfig != null) {
				if (logger.isDebugEnabled()) {
					logger.debug(entry.getName() + " SAP properties file added and file path " + filePath.getAbsolutePath());
				}
				sapPropMap.put(entry.getName(), filePath.getAbsolutePath());
				appDeployConfig.setSapPropertiesFileNames(sapPropMap);

			}
			// Save JMS property file reference with its file path
			boolean jmsFlag = entry.getName().contains("jms_");
			if (jmsFlag && appDeployConfig != null) {
				if (logger.isDebugEnabled()) {
					logger.debug(entry.getName() + " JMS properties file added and file path " + filePath.getAbsolutePath());
				}
				jmsPropMap.put(entry.getName(), filePath.getAbsolutePath());
				appDeployConfig.setJmsPropertiesFileNames(jmsPropMap);

			}

			// Folder entries get a single-level mkdir; file writes rely on their parent folders
			// already existing.
			if (entry.getName().endsWith("/") || entry.getName().endsWith(File.separator)) {
				logger.info(entry.getName() + "is a directory");
				filePath.mkdir();
				continue;
			}
			try {
				// Only numRead bytes are written, so a short final read of, say, 300 bytes writes
				// no leftover buffer data.
				byte[] readBytes = new byte[1024];
				in = mwar.getInputStream(entry);
				fout = new FileOutputStream(filePath);
				int numRead = 0;
				while ((numRead = in.read(readBytes)) != -1) {
					fout.write(readBytes, 0, numRead);
				}
			} finally {
				try {
					if (fout != null) {
						fout.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Removes the lasting extraction directory; if doStep never stored "tempextractdir", new
	 * File(null) throws NullPointerException.
	 */
	public void unDoStep(HashMap<String, Object> deploymentContext, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String tempDir = (String) deploymentContext.get("tempextractdir");
		deleteDir(new File(tempDir));
	}

	/**
	 * Canonical paths resolve .. segments and symbolic links; the trailing separator keeps a
	 * sibling such as /tmp/appX from passing as inside /tmp/app.
	 */
	private static boolean isWithinDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * Null is ignored; FileUtils.deleteDirectory removes the whole tree.
	 */
	private void deleteDir(File dir) throws IOException {
		if (dir != null) {
			logger.debug("Deleting extracted files and folder " + dir);
			FileUtils.deleteDirectory(dir);
		}
	}

}
