/*
 * Installs the scrapper DSL files when the extracted archive contains <appId>.zip. Any earlier
 * genericscrapper/<appId> folder under the middleware home is first copied to
 * genericscrapper/backup/<appId> and deleted. The zip is then unpacked into a fresh folder, and
 * ScrapperMain's DSL cache is cleared. unDoStep checks for the same zip and, if present, deletes
 * the new folder and copies the backup back. Both methods rely on "appconfigobj" and
 * "tempextractdir" from the archive step, and an archive without the zip leaves everything
 * untouched.
 */
package com.solvavo.middleware.admin.deployment;

import com.kony.scrapper.gc.ScrapperMain;
import com.solvavo.middleware.application.ApplicationUploadProxy;
import com.solvavo.middleware.common.AdminValidationListner;
import com.solvavo.middleware.registry.vo.AppDeploymentConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StepScrapperDSLDeploy implements DeploymentStep{

	public String getName() {
		return "StepScrapperDSLDeploy";
	}

	private static final Logger logger = Logger.getLogger(StepScrapperDSLDeploy.class);

	public void doStep(HashMap<String, Object> deploymentContext,
			HttpServletRequest request, HttpServletResponse response) throws IOException {
		AppDeploymentConfig appConfig = (AppDeploymentConfig) deploymentContext.get("appconfigobj");
		String mwarExtractDir = (String) deploymentContext.get("tempextractdir");
		String dslExtractDirName = AdminValidationListner.MIDDLEWARE_HOME + File.separator + "genericscrapper";
		String appId = appConfig.getAppID();
		ZipInputStream zis = null;

		try {
			File zipFile = new File(mwarExtractDir, appId + ".zip");

			if (zipFile.exists()) {
				File dslExtractDir = new File(dslExtractDirName);
				// A backup is only considered when the base folder already existed; a failed
				// mkdirs is only logged, and the later file writes then fail with IOException.
				if (!dslExtractDir.exists()) {
					if (dslExtractDir.mkdirs()) {
						if (logger.isDebugEnabled()) {
							logger.debug("Successfully created path "
									+ dslExtractDirName);
						}
					} else {
						logger.error("Could not create path " + dslExtractDirName);
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("The dsl extract directory " + dslExtractDirName
								+ " already exists");
					}

					// take backup of existing folder
					File appDir = new File(dslExtractDirName, appId);
					if (appDir.exists()) {
						if (logger.isDebugEnabled()) {
							logger.debug("The dsl extract for application " + appId
									+ " exists. Moving it to backup folder.");
						}
						// One backup slot per app id, e.g. genericscrapper/backup/bank.
						File backup = new File(dslExtractDirName + File.separator
								+ "backup", appId);
						ApplicationUploadProxy.copyDirectory(appDir, backup);
						ApplicationUploadProxy.deleteDirectory(appDir);
						if (logger.isDebugEnabled()) {
							logger.debug("Successfully moved dsls for " + appId
									+ " to backup folder.");
						}
					}
				}
				// create a dir for the application
				File appDir = new File(dslExtractDirName, appId);
				// A failed mkdirs is only logged; extraction still proceeds.
				if (appDir.mkdirs()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Successfully created path "
								+ appDir.getCanonicalPath());
					}
				} else {

					logger.error("Could not create path " + appDir.getCanonicalPath());
				}
				// open the zip
				zis = new ZipInputStream(new FileInputStream(zipFile));
				// get the zipped file list entry

				byte[] buf = new byte[1024];
				ZipEntry ze = zis.getNextEntry();

				while (ze != null) {
					String entryName = ze.getName();
					if (logger.isDebugEnabled()) {
						logger.debug("unzipping entry " + entryName);
					}
					// Canonical, so the containment check compares like with like; an entry
					// ../other/x.dsl resolves beside the app folder and aborts with IOException.
					String destination = new File(dslExtractDirName, appId)
							.getCanonicalPath();
					File outFile = new File(destination + File.separator + entryName);
					if (!isWithinDirectory(new File(destination), outFile)) {
						throw new IOException("Zip entry [" + entryName
								+ "] resolves outside of the extraction directory");
					}
					// A folder entry is only made; a file entry gets its parent folders first.
					if (ze.isDirectory()) {
						outFile.mkdirs();
						zis.closeEntry();
						ze = zis.getNextEntry();
						continue;
					}
					// Parent folders are created per file, so the zip need not list folder entries
					// before their files.
					outFile.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(outFile);
					try {
						int n;
						// read returns -1 at the end of the current entry, not of the whole zip.
						while ((n = zis.read(buf, 0, 1024)) > -1) {
							fos.write(buf, 0, n);
						}
					} finally {
						fos.close();
					}
					zis.closeEntry();
					ze = zis.getNextEntry();
				}
				// Runs only after every entry has been written.
				ScrapperMain.clearDSLHash();
			}
		} catch (IOException ioe) {
			// Logged and rethrown; a partly written app folder stays until unDoStep runs.
			logger.error("Error ocurred while extracting dsls", ioe);
			throw ioe;
		} finally {
			if (zis != null)
				try {
					zis.close();
				} catch (IOException ie) {
					logger.error("Error ocurred while closing the stream.", ie);
				}

		}
	}

	/**
	 * The same canonical-prefix check as the archive step: the target must equal dir or start with
	 * dir plus a separator.
	 */
	private static boolean isWithinDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	public void unDoStep(HashMap<String, Object> deploymentContext,
			HttpServletRequest request, HttpServletResponse response) {

		// Errors are logged rather than thrown, so an undo failure does not stop the rest of the
		// rollback.
		AppDeploymentConfig appConfig = (AppDeploymentConfig) deploymentContext.get("appconfigobj");
		String dslExtractDirName = AdminValidationListner.MIDDLEWARE_HOME
				+ File.separator + "genericscrapper";
		String appId = appConfig.getAppID();

		File appDir = new File(dslExtractDirName, appId);
		File backup = new File(dslExtractDirName + File.separator + "backup", appId);
		try {
			// Only an archive with DSLs replaced the folder; doStep moved the previous one to backup.
			if (new File((String) deploymentContext.get("tempextractdir"), appId + ".zip").exists()) {
				ApplicationUploadProxy.deleteDirectory(appDir);
				// With no backup, as on a first install, the app folder is only removed.
				if (backup.exists()) {
					ApplicationUploadProxy.copyDirectory(backup, appDir);
				}
			}
		} catch (IOException ioe) {
			logger.error("Error ocurred while undeploying scrapper dsls for app " + appId, ioe);
		}
	}

}
