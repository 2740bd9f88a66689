package com.renrofen.tan.error;

import com.renrofen.tan.explain.ExceptionDescription;

/**
 * The exception is thrown when trying to open an object that is already open.
 */
public final class AlreadyOpenedException extends InvalidStateException
{
	/**
	 * Builds the exception from the message and cause carried by the description.
	 */
	public AlreadyOpenedException (ExceptionDescription d)
	{
		super(d);
	}

	/**
	 * Builds the exception from a plain message and cause.
	 */
	public AlreadyOpenedException (String message, Throwable cause)
	{
		super(message, cause);
	}
}
