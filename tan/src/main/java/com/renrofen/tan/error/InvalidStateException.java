package com.renrofen.tan.error;

import com.renrofen.tan.explain.ExceptionDescription;

/**
 * The superclass of all exceptions that are thrown when an operation is not allowed in the current
 * state.
 */
public abstract class InvalidStateException extends RuntimeException
{

	/**
	 * Subclasses pass the description's message and cause to RuntimeException.
	 */
	protected InvalidStateException (ExceptionDescription d)
	{
		super(d.getMessage(), d.getCause());
	}

	/**
	 * Public even though the class is abstract; only subclasses can call it.
	 */
	public InvalidStateException (String message, Throwable cause)
	{
		super(message, cause);
	}
}
