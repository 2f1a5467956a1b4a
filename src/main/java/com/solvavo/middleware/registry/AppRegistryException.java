package com.solvavo.middleware.registry;

/**
 * Thrown when the application registry cannot read, store or remove an application
 * definition, or cannot prepare what an application needs once it is stored.
 */
public class AppRegistryException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppRegistryException(String message) {
		super(message);
	}

	public AppRegistryException(String message, Throwable cause) {
		super(message, cause);
	}
}
