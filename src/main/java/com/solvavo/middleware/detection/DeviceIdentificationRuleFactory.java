package com.solvavo.middleware.detection;

import org.apache.log4j.Logger;

/**
 * Creates the device identification rules named in the device.iden.ruleset
 * setting.
 */
public class DeviceIdentificationRuleFactory {

	private static final Logger logger = Logger.getLogger(DeviceIdentificationRuleFactory.class);

	private DeviceIdentificationRuleFactory() {
	}

	/**
	 * Loads the rule class of the given name and returns a new instance of it.
	 * 
	 * @param ruleName class name of an {@link IDeviceIdentificationRule}
	 * @return a new instance of the rule, never null
	 * @throws IllegalArgumentException when the class cannot be loaded, is not
	 *             a rule or cannot be instantiated
	 */
	public static IDeviceIdentificationRule getDeviceIdentificationRule(String ruleName) {
		if (ruleName == null || ruleName.trim().length() == 0) {
			throw new IllegalArgumentException("No device identification rule named");
		}
		String className = ruleName.trim();
		if (logger.isDebugEnabled()) {
			logger.debug("Loading device identification rule " + className);
		}
		try {
			Class<?> ruleClass = Class.forName(className, true, DeviceIdentificationRuleFactory.class.getClassLoader());
			if (!IDeviceIdentificationRule.class.isAssignableFrom(ruleClass)) {
				throw new IllegalArgumentException(className + " is not a device identification rule");
			}
			return (IDeviceIdentificationRule) ruleClass.newInstance();
		} catch (ClassNotFoundException cnfe) {
			logger.error("Device identification rule " + className + " not found");
			throw new IllegalArgumentException("Device identification rule " + className + " not found", cnfe);
		} catch (InstantiationException | IllegalAccessException e) {
			logger.error("Could not create device identification rule " + className);
			throw new IllegalArgumentException("Could not create device identification rule " + className, e);
		}
	}
}
