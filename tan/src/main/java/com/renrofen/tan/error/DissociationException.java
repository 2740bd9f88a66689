package com.renrofen.tan.error;

import com.renrofen.tan.explain.ExceptionDescription;

/**
 * The superclass of linkage failures that indicate that there are too few associated objects.
 */
public abstract class DissociationException extends LinkageException
{
	/**
	 * Only subclasses can create it; the description supplies message and cause.
	 */
	protected DissociationException (ExceptionDescription d)
	{
		super(d);
	}
}
