package com.solvavo.middleware.devicedb;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The fields stored in the device DB for one user agent. UAGENTID holds the
 * device id; a field that is not stored reads as null.
 */
public class DeviceProfile {

	private final Map<String, Object> fields;

	DeviceProfile(Map<String, Object> fields) {
		this.fields = Collections.unmodifiableMap(new HashMap<String, Object>(fields));
	}

	public Object get(String field) {
		return fields.get(field);
	}
}
