package com.renrofen.tan.error;

import com.renrofen.tan.explain.ExceptionDescription;

/**
 * The exception is thrown when an object is expected to be open but is not yet opened.
 */
public final class NotYetOpenedException extends InvalidStateException
{
	/**
	 * Builds the exception from the message and cause carried by the description.
	 */
	public NotYetOpenedException (ExceptionDescription d)
	{
		super(d);
	}

	/**
	 * Builds the exception from a plain message and cause.
	 */
	public NotYetOpenedException (String message, Throwable cause)
	{
		super(message, cause);
	}
}
