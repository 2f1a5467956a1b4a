/*
 * Stores attributes in a plain HashMap. A second setAttribute with the same name replaces the
 * earlier value, and an unknown name reads as null.
 */
package com.solvavo.middleware.session.impl;

import com.solvavo.middleware.session.Session;

import java.util.HashMap;

/**
 * A session held in a map.
 */
public class SessionImpl implements Session {

	private HashMap<String, Object> attributes = new HashMap<String, Object>();

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
