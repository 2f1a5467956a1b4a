/*
 * Attribute map that the processors of a sequence write into and read from; DataControllerImpl
 * creates one per processed request and shares it across the whole sequence.
 */
package com.solvavo.middleware.controller;

import java.util.HashMap;

/**
 * What the data controller's processors hand back.
 */
public class DataControllerResponse {

	private HashMap<String, Object> attributes = new HashMap<String, Object>();

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
