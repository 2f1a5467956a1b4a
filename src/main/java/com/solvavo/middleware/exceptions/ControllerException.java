package com.solvavo.middleware.exceptions;

/**
 * Raised with an error code and a message.
 */
public class ControllerException extends Exception {

	private static final long serialVersionUID = 1L;

	private String code;

	public ControllerException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
