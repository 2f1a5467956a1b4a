package com.solvavo.middleware.application;

import com.solvavo.middleware.application.ApplicationClient.Platform;
import com.solvavo.middleware.common.Config;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

public class ApplicationUploadProxy {

	/**
	 * The static block always replaces this default with the configured value.
	 */
	public static String uploadDIR = "/var/apps/";
	
	public static String RICH_CLIENT_APP_ARCHIVE_DIR = "";

	static Logger logger = Logger.getLogger(ApplicationUploadProxy.class);
	
	private static ApplicationUploadProxy instance;

	private static final String APPS_UPLOAD_DIR = "/var/apps/";

	static {
		instance = new ApplicationUploadProxy();
		uploadDIR = Config.getInstance().getParam("richclient.deploy");
		// A trailing slash lets every "uploadDIR + appid" concatenation form a child path. If the
		// richclient.deploy parameter is absent, this throws and the class fails to initialise.
		uploadDIR = uploadDIR.replace('\\', '/');
		
		// Sanitize the upload directory
		if (!uploadDIR.endsWith("/")) {
			uploadDIR += "/";
		}
		
		// uploadDIR already ends with "/", so this path carries a doubled separator.
		RICH_CLIENT_APP_ARCHIVE_DIR = uploadDIR+"/"+"backUp";
		
		logger.info("Setting the UpLoad Dir : "+uploadDIR);
	}
	private ApplicationUploadProxy() {
		
	}

	public static ApplicationUploadProxy getInstance(){
		return instance;
	}

	/**
	 * This method is used to upload the rich client package
	 * @param tempfile
	 * @param appid
	 * @return
	 */
	public boolean uploadRichClientPackage(String tempfile, String appid, String publisherID) {
		
		boolean outcome = false;
		
		try {
			// Before extracting, first move the current version to an "archive"
			// directory. Then, extract the uploaded file
			moveCurrentVersionToArchive(appid);
			
			outcome = extractFile(tempfile, appid, publisherID);
			
		} catch (Exception e) {
			
			logger.error("Exception uploading the rich client", e);
			
			// For now don't do anything
		}
		
		return outcome;
	}
	
	/*
	 * Archives the current app directory
	 * @param appid
	 * @throws Exception
	 */
	public void moveCurrentVersionToArchive(String appid) throws Exception {
		
		if (!isInsideUploadDir(appid)) {
			throw new IOException("Invalid application id : " + appid);
		}
		
		String appDirName = uploadDIR + appid;
		File appDir = new File(appDirName);
		
		if(logger.isDebugEnabled()) {
			logger.debug("Checking if the App Dir exists : "+appDirName);
		}
		
		if(appDir.exists()) {
			
			// Get the "application version" so we can use it when naming 
			// the directory of the app archive
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			String appender = format.format(cal.getTime());
			
			// An existing app without a readable version/app.properties keeps the timestamp.
			FileInputStream fis = null;
			Properties props = new Properties();
			
			try {
				fis = new FileInputStream(new File(appDir, "/version/app.properties"));
				props.load(fis);
				String version = props.getProperty("app.version");
				if (version != null) {
					appender = version;
				}
			} catch (IOException ie) {
				if (logger.isDebugEnabled()) {
					logger.debug("Could not read version information from app.properties");
				}
			} finally {
				try {
					if (fis != null) fis.close();
				} catch (Exception e) {
					// Do nothing
				}
			}
			
			
			// Get the directory to which we will move old versions of this app
			File archiveDir = new File(appDir+"/archive");
			
			File targetArchiveDir = new File(archiveDir, appender);
			if(logger.isDebugEnabled()) {
				logger.debug("Creating the targetArchiveDir dir : "+targetArchiveDir.getAbsolutePath());
			}
			
			// Copy the old version directory into a new "archive" directory 
			copyDirectory(appDir, targetArchiveDir);
			
			// Old contents are not removed, since this directory is the root
			// of the mobile app and new contents could be destroyed
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("Skipping creation of archive directory since this " +
						 "is the firt time the application is being uploaded");
		}

	}
	
	/**
	 * Unlike an upload, this copies "archive" too, and then deletes the app. The backup name is
	 * the appId followed by epoch milliseconds, so "shop" becomes "shop" plus a 13-digit number.
	 */
	public void archiveRichClientApp(String appId) throws Exception{
		if (!isInsideUploadDir(appId)) {
			throw new IOException("Invalid application id : " + appId);
		}
		File appDir = new File(uploadDIR+appId);
		
		String appender = appId+new Date().getTime();
		
		File targetArchiveDir = new File(RICH_CLIENT_APP_ARCHIVE_DIR, appender);
		if(logger.isDebugEnabled()) {
			logger.debug("Creating the targetArchiveDir dir : "+targetArchiveDir.getAbsolutePath());
		}
		copyDirectory(appDir, targetArchiveDir, true);
		deleteRichClientPackage(appId);
	}

	/**
	 * Deletes the Rich Client Package 
	 * 
	 * @param appid
	 */
	public void deleteRichClientPackage(String appid){
		File appDir = new File(uploadDIR + appid);
		
		logger.info("Request Received for deleting the application : "+appid);
		
		// The File is built before this check but is never touched when the check fails.
		if (!isInsideUploadDir(appid)) {
			logger.warn("Skipping application outside the upload directory : " + appid);
			return;
		}
		
		deleteDirectory(appDir);
	}

	/**
	 * Delete the directory - Recursive Delete
	 * @param dir
	 */
	public static void deleteDirectory(File dir) {
		
		if(logger.isDebugEnabled()) {
			logger.debug("Deleting directory : "+dir.getAbsolutePath());
		}
		
		File[] files = dir.listFiles();
		if(files==null) return;
		
		for (int i = 0; i < files.length; i++) {
			if(files[i].isFile()) {
				if(logger.isDebugEnabled()) {
					logger.debug("Deleting file : "+files[i].getAbsolutePath());
				}
				files[i].delete();
			}
			else {
				deleteDirectory(files[i]);
			}
		}

		dir.delete();
	}

	/**
	 * Extract the given zip file into the application directory
	 * @param tempfile
	 */
	private boolean extractFile(String tempfile, String appID, String publisherID) {

		ZipFile zipFile = null;
		FileWriter fw = null;
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		String formatedDate = format.format(Calendar.getInstance().getTime());
		if (!isInsideUploadDir(appID)) {
			logger.warn("Skipping application outside the upload directory : " + appID);
			return false;
		}
		try {

			if(logger.isDebugEnabled()) {
				logger.debug("tempfile:"+tempfile);
				logger.debug("appID:"+appID);
				logger.debug("publisherID:"+publisherID);
			}
			
			zipFile = new ZipFile(tempfile);
			Enumeration<?> entries = zipFile.entries();
			String targetDir = uploadDIR+appID+"/";
			
			if(logger.isDebugEnabled()) {
				logger.debug("targetDir:"+targetDir);
			}
			
			// Get the ROOT Dir
			File appDir = new File(targetDir);
			if (appDir!=null && !appDir.exists())
				appDir.mkdir();
			String appDirPath = appDir.getCanonicalPath() + File.separator;

			File activitFile = new File(targetDir,"publish.log");
			fw = new FileWriter(activitFile,true);
			fw.append(formatedDate + ":" + publisherID +"- START\n");
			
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();

				// Skip entries that would be written outside the app directory
				if (!new File(targetDir + entry.getName()).getCanonicalPath().startsWith(appDirPath)) {
					logger.warn("Skipping entry outside the target directory : " + entry.getName());
					continue;
				}

				if (entry.isDirectory()) {
					if(logger.isDebugEnabled()) {
						logger.debug("Extracting directory: " + targetDir + entry.getName());
					}
					// Parents are created too, whatever order the entries come in.
					new File(targetDir + entry.getName()).mkdirs();
					continue;
				}
				if(logger.isDebugEnabled()) {
					logger.debug("Extracting file: " + targetDir + entry.getName());
				}
				
				// A file's folders need no entries of their own.
				new File(targetDir + entry.getName()).getParentFile().mkdirs();
				copyInputStream(zipFile.getInputStream(entry),
						new BufferedOutputStream(new FileOutputStream(targetDir
								+ entry.getName())));
			}
			fw.append(formatedDate + ":" + publisherID +"- END\n");
		} catch (IOException ioe) {
			logger.error("Unhandled exception:", ioe);
			
			try {
				if(fw != null) fw.append(formatedDate + ":" + publisherID +"- ERROR"+ioe.getMessage()+"\n");
			} catch(Exception e) {
				logger.error("Error in closing the activity log", e);
			}
			
			return false;
		} finally {
			try {
				if(zipFile != null) zipFile.close();
			} catch(Exception e) {}
			
			try {
				if(fw != null) fw.close();
			} catch(Exception e) {}
			
		}
		
		return true;
	}

	/**
	 * This method is used for copying the stream from one source to the other.
	 * 
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	public static final void copyInputStream(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];

		int len;
		try {
			// read returns -1 only at end of stream, so a 0-byte read continues the loop.
			while ((len = in.read(buffer)) >= 0) {
				out.write(buffer, 0, len);
			}

			in.close();
			out.close();
		} finally {
			out.close();
		}
	}

	/**
	 * Checks if the given application id is valid or not.
	 * 
	 * @param appid
	 * @return
	 */
	public static boolean isValidAppID(String appid) {
		
		if(logger.isDebugEnabled()) {
			logger.debug(
				"Checking if the appid : "+appid+" exists. "+
				"Checking if the directory : "+uploadDIR+appid+" exists");
		}
		
		File file = new File(uploadDIR + appid);
		return isInsideUploadDir(appid) && file.exists();
	}

	/**
	 * Checks that the directory for the given application id lies inside the
	 * upload directory.
	 */
	private static boolean isInsideUploadDir(String appid) {
		if (appid == null) {
			return false;
		}
		try {
			String base = new File(uploadDIR).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			String target = new File(uploadDIR + appid).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the details for all the application clients for the give
	 * application by appid
	 * 
	 * @param appid
	 * @return
	 */
	public static List<ApplicationClient> geApplicationClientDetails(
			String appid) {
		boolean isValidAppID = isValidAppID(appid);

		if(!isValidAppID)
			return null;

		List<ApplicationClient> apps = new ArrayList<ApplicationClient>();

		// j2me/midp2
		ApplicationClient app = getApplication(uploadDIR + appid + "/j2me/midp2", Platform.J2ME_MIDP2);
		apps.add(app);

		// j2me/nokia
		app = getApplication(uploadDIR + appid + "/j2me/nokia",	Platform.J2ME_NOKIA);
		apps.add(app);

		// j2me/stylus
		app = getApplication(uploadDIR + appid + "/j2me/stylus", Platform.J2ME_STYLUS);
		apps.add(app);

		// blackberry
		app = getApplication(uploadDIR + appid + "/blackberry",	Platform.BLACKBERRY);
		apps.add(app);

		// windows
		app = getApplication(uploadDIR + appid + "/windows", Platform.WINDOWS_MOBILE);
		apps.add(app);

		// xhtml
		app = getApplication(uploadDIR + appid + "/xhtml", Platform.XHTML);
		apps.add(app);

		// bin
		app = getApplication(uploadDIR + appid + "/kbf",
				Platform.ApplicationBinary);
		apps.add(app);

		return apps;
	}

	/**
	 * Returns the details for the give application location
	 * @param dir
	 * @param platform
	 * @return
	 */
	private static ApplicationClient getApplication(String dir, Platform platform){
		File file = new File(dir);
		
		if(logger.isDebugEnabled()) {
			logger.debug("Checking if the app client dir exists : "+file.getAbsolutePath());
		}

		ApplicationClient app = new ApplicationClient();
		app.setPlatform(platform);

		if (file.exists()) {
			app.setLocation(file.getAbsolutePath());
			app.setDeployed(true);

			String[] files = file.list();
			if (files != null) {
				StringBuffer buffer = new StringBuffer();
				for(int i=0; i< files.length; i++ ) {
					File tmp = new File(file, files[i]);

					if(tmp.exists()) {
						// Each child adds "name,modified date,size in bytes<br/>".
						buffer.append(files[i]+","+new Date(tmp.lastModified()) +","+tmp.length()+"<br/>");
					}
				}
				
				app.setDetails(buffer.toString());
			}

			app.setLastModifiedDateTimeStamp(new Date(file.lastModified())
					.toString());
			
			file = new File(dir, "app.properties");
			
			if(logger.isDebugEnabled()) {
				logger.debug("Checkign if the properties file exists : "+file.getAbsolutePath());
			}
			
			if(file.exists()) {
				if(logger.isDebugEnabled()) {
					logger.debug("Loading the application properties from  : "+file.getAbsolutePath());
				}
				
				try {
					Properties properties = new Properties();
					FileInputStream fis = new FileInputStream(file);
					try {
						properties.load(fis);
					} finally {
						fis.close();
					}
					app.setAppProperties(properties);
				} catch (Exception e) {
					logger.error("Error loading properties file", e);
				}
			}
		} else {
			app.setDeployed(false);
		}	

		return app;
	}

	/**
	 * Checks wether a given version in the property <b>app.version</b> is
	 * already existing.
	 * 
	 * @param appid
	 * @param currentVersion
	 * @return
	 */
	public static boolean appVersionAlreadyExists(String appid,
			String currentVersion) {
		
		if (!isInsideUploadDir(appid)) {
			return false;
		}
		
		// The extra "/" is harmless, since File collapses repeated separators.
		File dir = new File(uploadDIR + "/" + appid);
		
		if(logger.isDebugEnabled()) {
			logger.debug("Checking if the dir exists : "+dir.getAbsolutePath());
		}
		
		if (dir.exists()) {
			File file = new File(uploadDIR + "/" + appid + "/version/av"+ currentVersion);
			
			if(logger.isDebugEnabled()) {
				logger.debug("Checking if the appVersionAlreadyExists : "+file.getAbsolutePath());
			}
			
			return file.exists();
		} else {
			if(logger.isDebugEnabled()) {
				logger.debug("App DIR never exists");
			}
		}

		return false;
	}

	/**
	 * Source Location, Dest Location
	 * @param sourceLocation
	 * @param targetLocation
	 * @throws IOException
	 */
	public static void copyDirectory(File sourceLocation, File targetLocation)
			throws IOException {
		copyDirectory(sourceLocation, targetLocation, false);
	}
	
	/**
	 * Copies an existing directory (source) into the specified target location.
	 * 
	 * @param sourceLocation
	 * @param targetLocation
	 * @throws IOException
	 */
	public static void copyDirectory(File sourceLocation, File targetLocation, boolean copyArchive) throws IOException {
		if (sourceLocation.isDirectory()) {
			if(sourceLocation.getName().equals("archive") && !copyArchive) {
				if(logger.isDebugEnabled()) {
					logger.debug("Skipping the archive folder");
				}

				return;
			}
			
			if (!targetLocation.exists()) {
				targetLocation.mkdirs();
			}
			
			String[] children = sourceLocation.list();
			int len;
			len = (children != null ? children.length : 0);
			
			for (int i = 0; i < len; i++) {
				copyDirectory(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]), copyArchive);
			}
		} else {
			InputStream in = null;
			OutputStream out = null;
			
			try {
				in = new FileInputStream(sourceLocation);
				out = new FileOutputStream(targetLocation);
				byte[] buf = new byte[1024];
				int len;
				
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} catch(IOException ex) {
				if(logger.isDebugEnabled()) {
					logger.debug(ex.getMessage());
				}
				
				throw ex;
			} finally {
				if(in != null) in.close();
				if(out != null) out.close();
			}
		}
	}
}
