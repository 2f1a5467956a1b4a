package com.solvavo.middleware.controller;

import com.solvavo.middleware.session.Session;

import java.util.HashMap;

/**
 * A request to the data controller: its parameters, attributes and the user's session.
 */
public class DataControllerRequest {

	private HashMap params;

	private HashMap<String, Object> attributes = new HashMap<String, Object>();

	private Session session;

	DataControllerRequest(HashMap params) {
		this.params = new HashMap(params);
	}

	public String getParameter(String name) {
		Object value = params.get(name);
		return value == null ? null : value.toString();
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/**
	 * Puts every entry of the given map into the request parameters.
	 */
	public void updateOriginalRequest(HashMap entries) {
		params.putAll(entries);
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}
}
