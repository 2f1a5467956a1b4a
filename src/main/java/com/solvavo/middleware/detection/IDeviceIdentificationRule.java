/*
 * Contract for a rule that maps a user agent to a device id.
 */
package com.solvavo.middleware.detection;

public interface IDeviceIdentificationRule {	

	public String applyIdentificationRule(String useragent);
	
}
