/*
 * Stand-in for outside code that cannot be had: the client of the device
 * database server. It answers from the device data file devices.properties
 * shipped beside this class instead of asking a server.
 */
package com.solvavo.devicecentral.client;

import com.solvavo.commons.vo.Device;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Looks devices up by user agent, by rich client identifier and by id. Ids are
 * positive; -1 stands for no match and has no device.
 * <p>
 * The data file holds, for each device id N, the keys device.N.useragent,
 * device.N.pattern, device.N.rcidentifier and device.N.capability.NAME.
 */
public class ClientAPI {

	private static final Logger logger = Logger.getLogger(ClientAPI.class);

	/** The id returned when no device matches. */
	private static final int UNKNOWN_DEVICE_ID = -1;

	private static final String DEVICE_DATA = "devices.properties";
	private static final String KEY_PREFIX = "device.";
	private static final String USERAGENT = "useragent";
	private static final String PATTERN = "pattern";
	private static final String RCIDENTIFIER = "rcidentifier";
	private static final String CAPABILITY_PREFIX = "capability.";

	private static Map<Integer, Device> devices = null;
	private static Map<Integer, String> patterns = null;

	public ClientAPI() {
		loadDevices();
	}

	/**
	 * A device matches when its user agent equals the given one; failing that,
	 * the device with the lowest id whose pattern is contained in the given
	 * agent matches.
	 * 
	 * @return the device id, or -1
	 */
	public int getDeviceIdByUserAgent(String userAgent) {
		if (userAgent == null || userAgent.length() == 0) {
			return UNKNOWN_DEVICE_ID;
		}
		for (Map.Entry<Integer, Device> entry : devices.entrySet()) {
			if (userAgent.equals(entry.getValue().useragent)) {
				return entry.getKey().intValue();
			}
		}
		for (Map.Entry<Integer, String> entry : patterns.entrySet()) {
			if (userAgent.contains(entry.getValue())) {
				return entry.getKey().intValue();
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("No device for user agent " + userAgent);
		}
		return UNKNOWN_DEVICE_ID;
	}

	/**
	 * @return the id of the device with this rich client identifier, or
	 *         -1
	 */
	public int getDeviceIdByRichClientIdentifier(String rcIdentifier) {
		if (rcIdentifier == null) {
			return UNKNOWN_DEVICE_ID;
		}
		for (Map.Entry<Integer, Device> entry : devices.entrySet()) {
			if (rcIdentifier.equals(entry.getValue().rcidentifier)) {
				return entry.getKey().intValue();
			}
		}
		return UNKNOWN_DEVICE_ID;
	}

	/**
	 * @return a copy of the device with this id, or null when there is none
	 */
	public Device getDevice(int deviceId) {
		Device stored = devices.get(Integer.valueOf(deviceId));
		if (stored == null) {
			return null;
		}
		Device device = new Device();
		device.useragent = stored.useragent;
		device.rcidentifier = stored.rcidentifier;
		device.capabilityMap = new HashMap<String, String>(stored.capabilityMap);
		return device;
	}

	private static synchronized void loadDevices() {
		if (devices != null) {
			return;
		}
		Map<Integer, Device> loadedDevices = new TreeMap<Integer, Device>();
		Map<Integer, String> loadedPatterns = new TreeMap<Integer, String>();
		Properties data = new Properties();
		InputStream in = ClientAPI.class.getResourceAsStream(DEVICE_DATA);
		if (in == null) {
			logger.error("The device data " + DEVICE_DATA + " is missing, no device will be found");
		} else {
			try {
				data.load(in);
			} catch (IOException ioe) {
				logger.error("Could not read the device data " + DEVICE_DATA, ioe);
				data.clear();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					logger.warn("Could not close the device data " + DEVICE_DATA);
				}
			}
		}
		for (Enumeration<?> names = data.propertyNames(); names.hasMoreElements();) {
			String key = (String) names.nextElement();
			String value = data.getProperty(key).trim();
			int idEnd = key.indexOf('.', KEY_PREFIX.length());
			Integer id = null;
			if (key.startsWith(KEY_PREFIX) && idEnd > KEY_PREFIX.length()) {
				try {
					id = Integer.valueOf(key.substring(KEY_PREFIX.length(), idEnd));
				} catch (NumberFormatException nfe) {
					id = null;
				}
			}
			if (id == null || id.intValue() <= 0) {
				logger.warn("Ignoring the device data key " + key);
				continue;
			}
			Device device = loadedDevices.get(id);
			if (device == null) {
				device = new Device();
				loadedDevices.put(id, device);
			}
			String field = key.substring(idEnd + 1);
			if (USERAGENT.equals(field)) {
				device.useragent = value;
			} else if (RCIDENTIFIER.equals(field)) {
				device.rcidentifier = value;
			} else if (PATTERN.equals(field)) {
				if (value.length() > 0) {
					loadedPatterns.put(id, value);
				}
			} else if (field.startsWith(CAPABILITY_PREFIX) && field.length() > CAPABILITY_PREFIX.length()) {
				device.capabilityMap.put(field.substring(CAPABILITY_PREFIX.length()), value);
			} else {
				logger.warn("Ignoring the device data key " + key);
			}
		}
		devices = Collections.unmodifiableMap(loadedDevices);
		patterns = Collections.unmodifiableMap(loadedPatterns);
		if (logger.isDebugEnabled()) {
			logger.debug("Loaded " + devices.size() + " devices from " + DEVICE_DATA);
		}
	}
}
