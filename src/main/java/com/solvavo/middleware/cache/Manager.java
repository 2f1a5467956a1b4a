/*
 * Keeps one shared map of keyed objects behind a single eagerly built instance; putting an
 * existing key replaces its value, and unknown keys read back null.
 */
package com.solvavo.middleware.cache;

import java.util.HashMap;
import java.util.Map;

public class Manager {
	static Manager instance = new Manager();
	private Map<String, Object> cache;

	private Manager() {
		cache = new HashMap<String, Object>();
	}

	public static Manager getInstance() {
		return instance;
	}

	public void putObject(String key, Object value) {
		cache.put(key, value);
	}

	public Object getObject(String key) {
		return cache.get(key);
	}
}
