package com.solvavo.middleware.exceptions;

/**
 * Raised with an error code and a message.
 */
public class ControllerInitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	private String code;

	public ControllerInitializationException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
