package com.solvavo.middleware.detection;

import com.solvavo.middleware.devicedb.DeviceProfile;
import com.solvavo.middleware.devicedb.KonyDeviceDB;

/**
 * Device id lookups against KonyDeviceDB, keyed by the UAGENTID profile field.
 */
public class DeviceDetectionHelper {

	/**
	 * Since the match was an exact match and the matchstring is the same as user agent a direct hit is found for deviceID
	 * 
	 * @param userAgent: User agent string
	 * @return deviceID: device id for the user agent
	 */
	public String applyExactMatch(String userAgent) {
		// Never null, since getDeviceID falls back to "konydeviceid".
		return getDeviceID(userAgent);
	}

	public String checkIfDeviceHasBeenIdentified(String userAgent) {
		String deviceID = "konydeviceid";
		KonyDeviceDB kdb = KonyDeviceDB.getInstance();
		// The profile must be non-null; a null profile makes the next line throw.
		DeviceProfile profile = kdb.getDeviceProfileForUserAgent(userAgent);
		deviceID = (String) profile.get("UAGENTID");
		
		if(deviceID == null)
			deviceID = "konydeviceid";
		
		return deviceID;
	}

	/**
	 * Queries the device database for the given user agent string.
	 * 
	 * @param userAgent: User agent string
	 * @return deviceID: device id for the user agent, empty if the agent is not stored,
	 *         "konydeviceid" if no profile id is given
	 */
	private String getDeviceID(String userAgent) {
		String deviceID = null;
		KonyDeviceDB kdb = KonyDeviceDB.getInstance();
		DeviceProfile profile = kdb.getDeviceProfileForUserAgent(userAgent);
		deviceID = (String) profile.get("UAGENTID");
		if(deviceID == null)
			deviceID = "konydeviceid";
		return deviceID;
	}

	/**
	 * In this the rule progressively removes the last character from the previous iteration and tries to find the match
	 * in the KonyDeviceDB, while the match string is longer than 5 characters
	 * Eg:
	 * Iteration1: User agent  => "Blah blah ....../version/3.1.1.1 Chrome/1.0.0"
	 * 			   Matchstring => "Blah blah ....../version/3.1.1.1 Chrome/1.0.0"
	 * Iteration2: User agent  => "Blah blah ....../version/3.1.1.1 Chrome/1.0.0"
	 * 			    Matchstring => "Blah blah ....../version/3.1.1.1 Chrome/1.0."
	 * Iteration3: User agent  => "Blah blah ....../version/3.1.1.1 Chrome/1.0.0"
	 * 			    Matchstring => "Blah blah ....../version/3.1.1.1 Chrome/1.0"
	 * @param userAgent user agent string
	 * @return the first device id found, or empty (null for a short agent) if none
	 */
	public String applyProgressiveMatch(String userAgent) {
		// An empty agent gives "konydeviceid". A non-empty agent of 5 characters or fewer gives
		// null without any lookup.
		String deviceID = null;
		if (userAgent.length() == 0)
			return "konydeviceid";

		String tempAgent = userAgent;
		while (tempAgent.length() > 5) {
			deviceID = getDeviceID(tempAgent);
			if(deviceID != null && !deviceID.trim().equals("")) {
				return deviceID;
			}
			// Prefixes are tried down to 6 characters. An 8-character agent is looked up at
			// lengths 8, 7 and 6.
			tempAgent = tempAgent.substring(0, tempAgent.length()-1);
		}
		return deviceID;
	}
}
