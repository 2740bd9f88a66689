package com.renrofen.tan.error;

import com.renrofen.tan.explain.ExceptionDescription;

/**
 * The exception is thrown when trying to insert more than one copies of an object in a collection.
 */
public final class DuplicateObjectException extends AssociationException
{
	/**
	 * Message and cause are taken from the description.
	 */
	public DuplicateObjectException (ExceptionDescription d)
	{
		super(d);
	}
}
