package com.renrofen.tan.error;

import com.renrofen.tan.explain.ExceptionDescription;

/**
 * The exception is thrown when an object is expected to be closed but is still open.
 */
public final class NotYetClosedException extends InvalidStateException
{
	/**
	 * Builds the exception from the message and cause carried by the description.
	 */
	public NotYetClosedException (ExceptionDescription d)
	{
		super(d);
	}

	/**
	 * Builds the exception from a plain message and cause.
	 */
	public NotYetClosedException (String message, Throwable cause)
	{
		super(message, cause);
	}
}
