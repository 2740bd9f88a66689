package com.renrofen.tan.error;

import com.renrofen.tan.explain.ExceptionDescription;

/**
 * The failure is thrown when trying to delete more objects from a collection than inserted.
 */
public final class TooFewObjectsException extends DissociationException
{
	/**
	 * Message and cause are taken from the description.
	 */
	public TooFewObjectsException (ExceptionDescription d)
	{
		super(d);
	}
}
