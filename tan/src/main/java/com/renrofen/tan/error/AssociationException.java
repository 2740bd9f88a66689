package com.renrofen.tan.error;

import com.renrofen.tan.explain.ExceptionDescription;

/**
 * The superclass of linkage failures that indicate that there are too many associated objects.
 */
public abstract class AssociationException extends LinkageException
{
	/**
	 * Only subclasses can create it; the description supplies message and cause.
	 */
	protected AssociationException (ExceptionDescription d)
	{
		super(d);
	}
}
