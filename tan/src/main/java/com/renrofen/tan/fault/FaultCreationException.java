/*
 * Unchecked exception raised when reflective construction of a requested throwable fails; only
 * this package can create it.
 */
package com.renrofen.tan.fault;

/**
 * this is thrown when an exception cannot be created.
 */
public final class FaultCreationException extends RuntimeException {

	private static final long serialVersionUID = -172298122246171219L;

	/* pkg */
	FaultCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
