package com.solvavo.middleware.devicedb;

import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The device DB: user agents mapped to device ids, kept in the properties file
 * named by the middleware property devicedb.file (relative to the working
 * directory unless absolute). The file is created when it is missing.
 */
public class KonyDeviceDB {

	private static final String DEVICEDB_FILE = "devicedb.file";
	private static final String UAGENTID = "UAGENTID";
	private static final String FILE_HEADER = "Device DB: user agent = device id";
	private static final Logger logger = Logger.getLogger(KonyDeviceDB.class);

	private static KonyDeviceDB konyDeviceDB = null;

	private final File dbFile;
	private final Properties devices = new Properties();

	private KonyDeviceDB() {
		String fileName = ConfigUtility.getProperty(DEVICEDB_FILE);
		if (fileName == null || fileName.trim().length() == 0) {
			logger.error("No " + DEVICEDB_FILE + " configured, identified devices are kept in memory only");
			dbFile = null;
		} else {
			dbFile = new File(fileName.trim());
			load();
		}
	}

	/*
	 * Implements a singleton class; the device DB file is read on the first call.
	 */
	public static synchronized KonyDeviceDB getInstance() {
		if (konyDeviceDB == null) {
			konyDeviceDB = new KonyDeviceDB();
		}
		return konyDeviceDB;
	}

	/**
	 * @param userAgent user agent string
	 * @return the profile stored for the agent, never null; its UAGENTID is
	 *         empty when the agent is not in the device DB, which the detection
	 *         chain reads as no match
	 */
	public DeviceProfile getDeviceProfileForUserAgent(String userAgent) {
		Map<String, Object> fields = new HashMap<String, Object>();
		if (userAgent != null) {
			fields.put(UAGENTID, devices.getProperty(userAgent, ""));
		}
		return new DeviceProfile(fields);
	}

	/**
	 * Stores the device id for the user agent, replacing any earlier one, and
	 * saves the device DB file.
	 */
	synchronized void storeDevice(String userAgent, String deviceID) {
		devices.setProperty(userAgent, deviceID);
		save();
	}

	private void load() {
		if (!dbFile.exists()) {
			logger.info("Creating the device DB " + dbFile.getAbsolutePath());
			save();
			return;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(dbFile);
			devices.load(in);
			if (logger.isDebugEnabled()) {
				logger.debug("Loaded " + devices.size() + " user agents from the device DB " + dbFile.getAbsolutePath());
			}
		} catch (IOException ioe) {
			logger.error("Could not read the device DB " + dbFile.getAbsolutePath(), ioe);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.warn("Could not close the device DB " + dbFile.getAbsolutePath());
				}
			}
		}
	}

	private void save() {
		if (dbFile == null) {
			return;
		}
		dbFile.getAbsoluteFile().getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(dbFile);
			devices.store(out, FILE_HEADER);
		} catch (IOException ioe) {
			logger.error("Could not write the device DB " + dbFile.getAbsolutePath(), ioe);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logger.warn("Could not close the device DB " + dbFile.getAbsolutePath());
				}
			}
		}
	}
}
