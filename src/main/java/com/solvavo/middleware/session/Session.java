package com.solvavo.middleware.session;

/**
 * A user's state kept across requests.
 */
public interface Session {

	Object getAttribute(String name);

	void setAttribute(String name, Object value);
}
