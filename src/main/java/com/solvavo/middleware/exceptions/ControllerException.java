package com.solvavo.middleware.exceptions;

/**
 * Raised with an error code and a message; only the message is kept.
 */
public class ControllerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ControllerException(String code, String message) {
		super(message);
	}
}
