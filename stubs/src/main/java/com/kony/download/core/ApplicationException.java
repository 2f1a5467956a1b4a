/*
 * Stand-in for outside code that cannot be had: the checked exception of the
 * application download registry library.
 */
package com.kony.download.core;

/**
 * Raised when a download registry cannot be read, parsed or written.
 */
public class ApplicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
