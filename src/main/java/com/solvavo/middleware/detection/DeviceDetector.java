/*
 * Resolves a device id for a user agent, either by exact lookup only or through a chain of
 * fallbacks that ends in a default id. getInstance lazily creates one shared instance. The
 * near-match path tries the exact lookup, the identified-device check, the configured rules and
 * then a progressive prefix match, recording new agents through DeviceDBEnhancer.
 */
package com.solvavo.middleware.detection;

import com.solvavo.middleware.devicedb.DeviceDBEnhancer;
import com.solvavo.middleware.utilities.ConfigUtility;

import org.apache.log4j.Logger;

public class DeviceDetector {
	
	/**
	 * Configuration key whose value is a comma-separated list of rule names.
	 */
	private static final String DEVICE_IDENTIFICATION_RULESET = "device.iden.ruleset";
	static DeviceDetector deviceDetector = null;
	private static final Logger logger = Logger.getLogger(DeviceDetector.class);
	private DeviceDetector(){		
	}
	
	/*
	 * Implements a singleton class and return an instance of deviceDetector
	 */
	public static DeviceDetector getInstance(){
		// Created on the first call, without locking.
		if(deviceDetector == null){
			deviceDetector = new DeviceDetector();
		}
		return deviceDetector;
	}
	/**
	 * Implements exact match(if strictMatch is set to true) or near match and returns device id.
	 * @param userAgent user agent string
	 * @param strictMatch whether only an exact match is applied
	 * @return device id for the user agent
	 */
	public String getDeviceID(String userAgent,boolean strictMatch){
		String deviceID = "";
		DeviceDetectionHelper helper = new DeviceDetectionHelper();
		if(strictMatch)
			deviceID = helper.applyExactMatch(userAgent);
		else
			deviceID = applyNearMatchRules(userAgent);
		return deviceID;
	}
	
	/**
	 * The helper's lookups replace a missing id with "konydeviceid", so each later step runs only
	 * when the stored id is empty or blank.
	 */
	private String applyNearMatchRules(String userAgent) {
		String deviceID = "";
		DeviceDetectionHelper helper = new DeviceDetectionHelper();
		deviceID = helper.applyExactMatch(userAgent);
		if(deviceID == null || deviceID.trim().length()==0)
			deviceID = helper.checkIfDeviceHasBeenIdentified(userAgent);
		if(deviceID == null || deviceID.trim().length()==0) {
			String ruleset = ConfigUtility.getProperty(DEVICE_IDENTIFICATION_RULESET);
			if((ruleset != null) && !ruleset.trim().equals("")) {
				// Names are trimmed, so "a, b" yields rules "a" and "b". The first non-empty
				// result is returned at once and is not recorded.
				String[] ruleNames = ruleset.split(",");
				for (int i = 0; i < ruleNames.length; i++) {
					String ruleName = ruleNames[i];
					IDeviceIdentificationRule rule = DeviceIdentificationRuleFactory.getDeviceIdentificationRule(ruleName.trim());
					deviceID = rule.applyIdentificationRule(userAgent);
					if(deviceID != null && deviceID.length() != 0)
						return deviceID;			
				}
			}
		}
		if(deviceID == null || deviceID.trim().length()==0){
			// A non-blank id from prefix matching is recorded for the full user agent.
			deviceID = helper.applyProgressiveMatch(userAgent);			
			if(deviceID != null && !deviceID.trim().equals("")) {
				DeviceDBEnhancer dbEnhancer = DeviceDBEnhancer.getInstance();
				dbEnhancer.enterNewDevice(userAgent, deviceID);
			}
		}
		// The final fallback also records the agent, under "konydeviceid".
		if(deviceID == null || deviceID.length() == 0) {
			deviceID = "konydeviceid";
			DeviceDBEnhancer dbEnhancer = DeviceDBEnhancer.getInstance();
			dbEnhancer.enterNewDevice(userAgent, deviceID);
		}
		return deviceID;
	}	
}
