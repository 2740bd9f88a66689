package com.renrofen.tan.error;

import com.renrofen.tan.explain.ExceptionDescription;

/**
 * The abstract superclass of linkage failures which indicate that there is a problem with the number
 * of objects associated with a service.
 */
public abstract class LinkageException extends RuntimeException
{
	/**
	 * Unchecked; the description supplies both message and cause.
	 */
	protected LinkageException (ExceptionDescription d)
	{
		super(d.getMessage(), d.getCause());
	}
}
