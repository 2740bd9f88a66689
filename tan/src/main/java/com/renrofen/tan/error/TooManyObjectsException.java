package com.renrofen.tan.error;

import com.renrofen.tan.explain.ExceptionDescription;

/**
 * The exception is thrown when trying to insert more than the maximum number of objects in a
 *  one- or zero-or-one-valued collection.
 */
public final class TooManyObjectsException extends AssociationException
{
	/**
	 * Message and cause are taken from the description.
	 */
	public TooManyObjectsException (ExceptionDescription d)
	{
		super(d);
	}
}
