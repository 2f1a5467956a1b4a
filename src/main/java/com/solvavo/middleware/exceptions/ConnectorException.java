package com.solvavo.middleware.exceptions;

/**
 * Raised by a connector of the given type with an error code and a message.
 */
public class ConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	private String code;

	public ConnectorException(String type, String code, String message) {
		super(type + ": " + message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
