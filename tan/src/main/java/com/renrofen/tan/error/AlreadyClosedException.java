package com.renrofen.tan.error;

import com.renrofen.tan.explain.ExceptionDescription;

/**
 * The exception is thrown when trying to close an object that is already closed.
 */
public final class AlreadyClosedException extends InvalidStateException
{
	/**
	 * Builds the exception from the message and cause carried by the description.
	 */
	public AlreadyClosedException (ExceptionDescription d)
	{
		super(d);
	}

	/**
	 * Builds the exception from a plain message and cause.
	 */
	public AlreadyClosedException (String message, Throwable cause)
	{
		super(message, cause);
	}
}
