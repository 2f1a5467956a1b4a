package com.solvavo.middleware.devicedb;

import org.apache.log4j.Logger;

/**
 * Enters newly identified devices in the device DB, so that later lookups of
 * the same user agent find them, also after a restart.
 */
public class DeviceDBEnhancer {

	private static final Logger logger = Logger.getLogger(DeviceDBEnhancer.class);
	private static DeviceDBEnhancer dbEnhancer = null;

	private DeviceDBEnhancer() {
	}

	/*
	 * Implements a singleton class and returns the instance of DeviceDBEnhancer.
	 */
	public static synchronized DeviceDBEnhancer getInstance() {
		if (dbEnhancer == null) {
			dbEnhancer = new DeviceDBEnhancer();
		}
		return dbEnhancer;
	}

	/**
	 * Stores the device id for the user agent in the device DB, replacing any
	 * id stored for it before.
	 * 
	 * @param userAgent user agent string
	 * @param deviceId device id for the user agent
	 */
	public void enterNewDevice(String userAgent, String deviceId) {
		if (userAgent == null || deviceId == null) {
			logger.warn("Not entering the device " + deviceId + " for the user agent " + userAgent + " in the device DB");
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Entering the device " + deviceId + " for the user agent " + userAgent + " in the device DB");
		}
		KonyDeviceDB.getInstance().storeDevice(userAgent, deviceId);
	}
}
